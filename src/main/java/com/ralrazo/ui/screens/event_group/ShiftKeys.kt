package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import com.ralrazo.LocalCalendarColors
import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import com.ralrazo.ui.components.inputs.SegmentedPill
import com.ralrazo.ui.components.inputs.SegmentedPillSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.height
import com.ralrazo.SmartCal
import com.ralrazo.ui.util.readableOn
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.ralrazo.LocalMonoFontFamily
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.text.font.FontFamily
import com.ralrazo.CalendarColors
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ButtonDefaults
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.PathEffect

/** The ShiftGrid key that marks a day off duty. */
const val DayOffKeyId = "off"

/** How many ShiftGrid keys sit in one row. */
private const val KeysPerRow = 4

/** The shape of every ShiftGrid key. */
private val KeyShape = RoundedCornerShape(12.dp)

/** The fixed height of a ShiftGrid key. */
private val KeyHeight = 46.dp

/** Spacing between non-adjacent ShiftGrid keys; adjacent keys use [PickedGap] instead. */
private val KeyGap = 9.dp

/** Spacing between *adjacent* ShiftGrid keys. Non-adjacent keys use [KeyGap]. */
private val PickedGap = 2.dp

/** The width of the ring drawn around a highlighted ShiftGrid key. */
private val PickedRing = 2.5.dp

/** Translucent fill alpha for a key that is waiting. */
private const val WaitingAlpha = 0.4f

/** Builds a label from the hint: the day in bold followed by a space, if present, then the rest. */
fun PointerHint.annotated(): AnnotatedString = buildAnnotatedString {
    if (day != null) {
        // The bold span covers the day alone and never the separator or the rest.
        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(day) }
        // The separator is added only with a day, so a label without one never starts with a
        // space; a day "Mon" and rest "early" give "Mon early".
        append(" ")
    }
    // When day is null, the label is exactly rest.
    append(rest)
}

/** The shift keypad. Everything on it is a key: each shift a key, then the day off (when [onDayOff] is given),
 *  then Add (when [onAddShift] is given). The day-off key shows [daysOffCode]. An optional "one day at a time"
 *  toggle sits above the keys; while it is on, Back/Skip step buttons follow the keys. While [waitingForDay]
 *  is set, every key but Add dims. Each caller passes its own labels. */
@Composable
fun ShiftKeypad(
    keys: List<ShiftKey>,
    daysOffCode: String,
    oneDayAtATime: Boolean,
    onOneDayAtATime: ((Boolean) -> Unit)?,
    pickedId: String?,
    counts: Map<String, Int> = emptyMap(),
    onShift: (String) -> Unit,
    onDayOff: (() -> Unit)?,
    onBack: () -> Unit,
    onSkip: () -> Unit,
    onAddShift: (() -> Unit)? = null,
    waitingForDay: Boolean = false,
    addBeside: Boolean = false,
    onAddBeside: ((Boolean) -> Unit)? = null,
) {
    val c = LocalCalendarColors.current
    // Face order sets grid position: shifts first, then day off, then Add last. With no keys and
    // neither callback, the list is empty and no key rows are drawn.
    val faces = buildList {
        keys.forEach { add(KeyFace.Shift(it)) }
        if (onDayOff != null) add(KeyFace.DayOff(daysOffCode))
        if (onAddShift != null) add(KeyFace.Add)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HorizontalDivider(color = c.divider)
        // One day at a time toggle, shown only when the caller handles it.
        if (onOneDayAtATime != null) {
            // Passes the flipped value, so the callback receives the new state.
            OneDayAtATimeRow(oneDayAtATime) { onOneDayAtATime(!oneDayAtATime) }
        }
        // Grid of four keys per row. While waiting for a day, every key but Add dims (Add stays tappable).
        // Short rows are padded with empty cells so the keys keep their width.
        faces.chunked(KeysPerRow).forEach { rowKeys ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(KeyGap),
                verticalAlignment = Alignment.Top,
            ) {
                // Dimming only changes alpha; dimmed keys still take taps and call their handlers.
                rowKeys.forEach { face ->
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .alpha(if (waitingForDay && face !is KeyFace.Add) WaitingAlpha else 1f),
                    ) {
                        // The day-off key counts as picked when pickedId is "off", so a shift
                        // whose id is "off" would show picked along with it.
                        when (face) {
                            is KeyFace.Shift -> ShiftKeyButton(
                                face.key,
                                pickedId == face.key.id,
                                counts[face.key.id],
                            ) { onShift(face.key.id) }
                            is KeyFace.DayOff -> DayOffKeyButton(
                                face.code,
                                pickedId == DayOffKeyId,
                            ) { onDayOff?.invoke() }
                            // The safe calls here and for day off always run, because each face is
                            // added only when its callback is non-null.
                            KeyFace.Add -> AddKeyButton { onAddShift?.invoke() }
                        }
                    }
                }
                // Pads a short last row so its keys keep a quarter of the width: six faces give
                // rows of 4 and 2, so the second row gets 2 empty cells. chunked never yields an
                // empty row, so this adds 0 to 3 cells.
                repeat(KeysPerRow - rowKeys.size) { Box(modifier = Modifier.weight(1f)) }
            }
        }
        // Day stepping: Back/Skip, present only while "one day at a time" is on. Both share the row equally.
        if (oneDayAtATime) {
            // Shown whenever oneDayAtATime is true, even when no toggle callback is given.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top,
            ) {
                StepButton("Back", leading = true, onClick = onBack, modifier = Modifier.weight(1f))
                StepButton("Skip", leading = false, onClick = onSkip, modifier = Modifier.weight(1f))
            }
        }
        // Where a newly added shift goes, shown only when the caller handles it.
        if (onAddBeside != null) TapDayChoice(addBeside, onAddBeside)
    }
}

// Tap-day choice control: a caption above a two-option segmented pill
// (swap or add beside).
@Composable
private fun TapDayChoice(
    addBeside: Boolean,
    onChange: (Boolean) -> Unit,
) {
    val colors = LocalCalendarColors.current
    Column(modifier = Modifier.fillMaxWidth().padding(top = 14.dp)) {
        Text(
            "TAPPING A DAY WITH A SHIFT ON IT",
            color = colors.muted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current,
            letterSpacing = 1.sp,
            modifier = Modifier.padding(bottom = 6.dp),
        )
        // Option order carries the Boolean: index 0 is Swap (false) and index 1 is Add Beside
        // (true). Reordering the list means changing both selectedIndex and onSelectionChange, or the pill
        // shows and reports the opposite choice. Any index other than 1 reports false.
        SegmentedPill(
            options = listOf("Swap", "Add Beside"),
            selectedIndex = if (addBeside) 1 else 0,
            onSelectionChange = { onChange(it == 1) },
            size = SegmentedPillSize.Compact,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

// Draws a bordered row with an icon and a "Tap a Day to Start" label
// using the calendar's accent colours.
@Composable
fun TapADayToStart(modifier: Modifier = Modifier) {
    val colors = LocalCalendarColors.current
    // Shared by clip and border so the fill and the 1.5dp outline follow the same 10dp corners.
    val shape = RoundedCornerShape(10.dp)
    // Order matters: the bottom padding comes before clip and background, so it stays a
    // transparent gap outside the box, while the last padding sits inside the border.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .clip(shape)
            .background(colors.accentBg)
            .border(1.5.dp, colors.accent, shape)
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // No content description, as the label beside it already gives the row's meaning.
        Icon(Icons.Outlined.EventAvailable, contentDescription = null,
            modifier = Modifier.size(18.dp), tint = colors.accent)
        Text(
            text = "Tap a Day to Start",
            color = colors.accent,
            fontSize = 13.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current,
            modifier = Modifier.padding(start = 8.dp)
        )
    }
}

/**
 * Stateless: the caller owns `on` and must flip it inside onToggle, or taps leave the checkbox
 * unchanged.
 */
@Composable
private fun OneDayAtATimeRow(on: Boolean, onToggle: () -> Unit) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val interaction = remember { MutableInteractionSource() }
    // The whole row, text included, is the tap target, with no ripple; the remembered interaction
    // source stays the same across recompositions.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(interactionSource = interaction, indication = null, onClick = onToggle)
            .padding(top = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The offered new value is ignored, so a tap here and a tap on the text both go through
        // the one onToggle.
        Checkbox(
            checked = on,
            onCheckedChange = { onToggle() },
            colors = CheckboxDefaults.colors(
                checkedColor = colors.accent,
                uncheckedColor = colors.muted,
            ),
        )
        Column {
            Text(
                "One Day At A Time",
                color = colors.text,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
            )
            Text(
                "A shift fills the next day and moves on.",
                color = colors.muted,
                fontSize = 11.5.sp,
                fontFamily = bodyFont,
                lineHeight = 15.sp,
            )
        }
    }
}

/**
 * A single shift key. Picked keys are filled with the key's colour; the rest show a wash of it.
 * When [count] is null the "×" and number are left out.
 *
 * The key's name is shown beneath it whenever the key has a code.
 */
@Composable
private fun ShiftKeyButton(
    key: ShiftKey,
    picked: Boolean,
    count: Int?,
    onClick: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val wash = shiftWash(key.colour, colors.surface)
    // A picked key's text sits on the solid key colour. An unpicked key's text sits on the wash,
    // so its ink is worked out against the wash.
    val ink = if (picked) filledInk(key.colour) else readableOn(key.colour, wash)

    // A key with a code carries its name as a label beneath it.
    val hasCode = key.code.isNotBlank()
    // The key is built once as a lambda so it can either be handed to KeyWithName or drawn on its
    // own.
    val button = @Composable {
        // The clip comes before background and clickable, so the fill and the press ripple keep
        // the rounded shape. Only unpicked keys get an outline.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(KeyHeight)
                .clip(KeyShape)
                .background(if (picked) key.colour else wash)
                .then(
                    if (picked) Modifier else
                        Modifier.border(
                            width = 1.dp,
                            color = key.colour.copy(alpha = 0.5f),
                            shape = KeyShape,
                        )
                )
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With a blank code and a null count the Row is empty, so the key shows only its
                // colour.
                if (hasCode) {
                    Text(
                        text = key.code,
                        style = SmartCal.type.shiftCode,
                        color = ink,
                        fontFamily = bodyFont,
                    )
                }
                // Only null hides the count; a count of 0 still shows "×0".
                if (count != null) {
                    Text(
                        text = "×",
                        style = SmartCal.type.shiftCode,
                        color = ink,
                        fontFamily = bodyFont,
                    )
                    Text(
                        text = count.toString(),
                        style = SmartCal.type.shiftCode,
                        color = ink,
                        fontFamily = bodyFont,
                    )
                }
            }
        }
    }
    if (hasCode) KeyWithName(key.name, colors.muted, button) else button()
}

/**
 * "Day Off", always muted. Named like a shift key when [code] isn't blank; a blank code leaves
 * the name out.
 */
@Composable
private fun DayOffKeyButton(code: String, picked: Boolean, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    // A picked key is filled with muted, so its text switches to the background colour.
    val ink = if (picked) colors.bg else colors.muted
    val button = @Composable {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(KeyHeight)
                .clip(KeyShape)
                .background(if (picked) colors.muted else colors.muted.copy(alpha = 0.08f))
                .then(
                    if (picked) Modifier else
                        Modifier.border(1.dp, colors.muted.copy(alpha = 0.4f), KeyShape)
                )
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Text(text = code.ifBlank { "Off" }, style = SmartCal.type.shiftCode, color = ink, fontFamily = LocalBodyFontFamily.current)
        }
    }
    if (code.isNotBlank()) KeyWithName("Day Off", colors.muted, button) else button()
}

/** "+ Add": a dashed accent outline around the "+ Add" label in the same colour. */
@Composable
private fun AddKeyButton(onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(KeyHeight)
            .clip(KeyShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Box draws children in order, so the label is drawn over the outline.
        DashedOutline(colour = colors.accent, width = 1.5.dp)
        KeyName("+ Add", colors.accent)
    }
}

@Composable
private fun KeyWithName(name: String, nameColour: Color, key: @Composable () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(5.dp)) {
        key()
        // With softWrap off, a second line appears only where the name holds a line break.
        Text(text = name, color = nameColour, fontSize = 11.sp, fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current, textAlign = TextAlign.Center,
            maxLines = 2, softWrap = false, overflow = TextOverflow.Ellipsis, lineHeight = 14.sp)
    }
}

// A faint tint of the colour laid over the surface.
fun shiftWash(colour: Color, surface: Color): Color = colour.copy(alpha = 0.16f).compositeOver(surface)

// Black or white ink, whichever reads better on a fill of the given colour.
fun filledInk(colour: Color): Color {
    // Weights are applied to the colour's stored components as they are. Pure red gives 0.299, so
    // white ink; yellow gives 0.886, so black ink. A value of exactly 0.5 gets white.
    val luminance = 0.299f * colour.red + 0.587f * colour.green + 0.114f * colour.blue
    return if (luminance > 0.5f) Color.Black else Color.White
}

fun Modifier.pickedRing(colour: Color, gap: Color, shape: RoundedCornerShape = KeyShape): Modifier =
    drawBehind {
        val ring = 2.5.dp.toPx()
        // Only the top-start radius is read and used for all four corners.
        val corner = CornerRadius(shape.topStart.toPx(size, this))
        // The wider gap ring is drawn first and the 2dp ring over it, leaving a 0.25dp gap edge on
        // each side. Swapping the order would hide the coloured ring.
        drawRoundRect(gap, Offset.Zero, size, corner, style = Stroke(ring))
        drawRoundRect(colour, Offset.Zero, size, corner, style = Stroke(2.dp.toPx()))
    }

/** One flat shift key tile. An unpicked key shows its own coloured outline on [wash]; the picked
 *  key fills solid with its colour and wears [pickedRing] in the [colors] surface colour.
 *  [hasCode] swaps the key name for its code. [count], when positive, is drawn small in the
 *  tile's top-right corner. [ink] is the label colour, [bodyFont] the count's typeface. */
@Composable
private fun ShiftKeyButtonContent(
    picked: Boolean,
    key: ShiftKey,
    colors: CalendarColors,
    wash: Color,
    onClick: () -> Unit,
    hasCode: Boolean,
    ink: Color,
    count: Int?,
    bodyFont: FontFamily
) {
    // pickedRing sits before clip, so whatever it draws is not cut to KeyShape. clickable comes
    // after clip, so its ripple stays inside the rounded tile. The 3.dp border is added only when
    // unpicked, because a picked key is already filled with key.colour.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(KeyHeight)
            .then(
                if (picked) Modifier.pickedRing(
                    key.colour,
                    colors.surface
                )
                else Modifier
            )
            .clip(KeyShape)
            .background(if (picked) key.colour else wash)
            .then(
                if (picked) Modifier
                else Modifier.border(
                    width = 3.dp,
                    color = key.colour,
                    shape = KeyShape
                )
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        if (hasCode) {
            KeyCode(
                code = key.code,
                colour = ink,
                modifier = Modifier.padding(top = 2.dp)
            )
        } else {
            KeyName(
                name = key.name,
                colour = ink
            )
        }

        // A null, zero or negative count draws nothing.
        if (count != null && count > 0) {
            // Aligned to the top-right of the Box, so the count overlays the centred label.
            Text(
                text = count.toString(),
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(
                        top = 5.dp,
                        end = 7.dp
                    ),
                // Quieter than the name, a little less faded on a picked key.
                color = ink.copy(alpha = if (picked) 0.85f else 0.7f),
                fontSize = 9.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont
            )
        }
    }
}

/** The day-off key: a dashed outline while unpicked, filled with the text colour and ringed when
 *  picked. Shows [code] when it isn't blank, otherwise the name "Day Off". */
@Composable
private fun DayOffKeyButtonContent(
    picked: Boolean,
    colors: CalendarColors,
    onClick: () -> Unit,
    code: String,
    ink: Color
) {
    // The order matches the shift key: the ring comes before clip so it is not cut off, and
    // clickable comes after it. Unpicked, the background is transparent and only the dashed
    // outline marks the tile.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(KeyHeight)
            .then(
                if (picked) Modifier.pickedRing(
                    colors.text,
                    colors.surface
                )
                else Modifier
            )
            .clip(KeyShape)
            .background(if (picked) colors.text else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        if (!picked) {
            // This is the Box's first child, so the outline draws beneath the label. A picked key
            // leaves it out because its text-coloured fill and ring mark the tile.
            DashedOutline(
                colour = colors.border,
                width = 1.dp
            )
        }

        // A blank code falls back to the name.
        if (code.isNotBlank()) {
            KeyCode(
                code = code,
                colour = ink
            )
        } else {
            KeyName(
                name = "Day Off",
                colour = ink
            )
        }
    }
}

/** The keys' lettering: the body font at [size] and [weight]. */
@Composable
private fun KhmerDaySans(size: TextUnit, weight: FontWeight): TextStyle =
    TextStyle(fontFamily = LocalBodyFontFamily.current, fontSize = size, fontWeight = weight)

/** The key's name, set above its key. */
@Composable
private fun KeyName(name: String, colour: Color) {
    Text(
        name,
        color = colour,
        style = KhmerDaySans(10.sp, FontWeight.Medium),
        textAlign = TextAlign.Center,
        maxLines = 1,
        modifier = Modifier.widthIn(min = KeyHeight + 8.dp)
    )
}

/** The code drawn inside a key. */
@Composable
private fun KeyCode(code: String, colour: Color, modifier: Modifier = Modifier) {
    // The explicit fontWeight and fontSize take precedence over the style's values. Both are 13sp
    // bold here. softWrap off with one line keeps a long code from wrapping inside the key.
    Text(
        code, color = colour,
        style = KhmerDaySans(13.sp, FontWeight.Bold),
        fontWeight = FontWeight.Bold, fontSize = 13.sp,
        textAlign = TextAlign.Center, maxLines = 1, softWrap = false,
        modifier = modifier.padding(horizontal = 2.dp)
    )
}

/** A dashed rounded outline filling the parent box, so the key reads as an empty cell. */
@Composable
private fun BoxScope.DashedOutline(colour: Color, width: Dp) {
    Canvas(Modifier.matchParentSize()) {
        // Insetting by half the stroke width keeps the whole dashed line inside the parent's
        // bounds.
        val inset = width.toPx() / 2
        drawRoundRect(
            color = colour,
            topLeft = Offset(inset, inset),
            size = Size(size.width - inset * 2, size.height - inset * 2),
            cornerRadius = CornerRadius(12.dp.toPx()),
            style = Stroke(
                width = width.toPx(),
                pathEffect = PathEffect.dashPathEffect(
                    floatArrayOf(5.dp.toPx(), 4.dp.toPx())
                )
            )
        )
    }
}

/**
 * A small outlined next/previous button, in the accent colour, with an arrow that faces the
 * direction it moves.
 */
@Composable
private fun StepButton(
    label: String,
    leading: Boolean,
    onClick: () -> Unit,
    modifier: Modifier
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    OutlinedButton(
        onClick, modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        border = BorderStroke(1.dp, colors.accent),
        colors = ButtonDefaults.outlinedButtonColors(containerColor = colors.surface)
    ) {
        // The auto-mirrored arrows flip in right-to-left layouts. leading puts the arrow before
        // the label, otherwise after it.
        if (leading) Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null,
            modifier = Modifier.size(18.dp), tint = colors.accent
        )
        Text(label, color = colors.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = bodyFont)
        if (!leading) Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null,
            modifier = Modifier.size(18.dp), tint = colors.accent
        )
    }
}
