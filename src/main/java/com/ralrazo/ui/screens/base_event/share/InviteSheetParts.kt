/*
 * Shared building blocks for the invite sheets: themed section labels, cards, tappable rows,
 * buttons, status chips, an event header strip and a few text helpers. Every composable reads its
 * colours from LocalCalendarColors and most read LocalBodyFontFamily, so they must run under
 * providers for those locals. InviteToggleRow and ChevronRow both lay out RowTitle with weight 1f,
 * so their trailing switch or chevron keeps its natural width. EventStrip paints rings and a
 * tinted coin on a Canvas behind its text, both centred on the one point that ringCentre returns.
 * Callers own all state; these parts only report taps through their callbacks.
 */
package com.ralrazo.ui.screens.base_event.share

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.calendite_coin_mono
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.rememberHeaderFontFamily
import com.ralrazo.ui.adaptive.clickable
import org.jetbrains.compose.resources.painterResource

/** Suggested labels for custom details. */
internal val DETAIL_SUGGESTIONS =
    listOf("Seat", "Reference", "Arrival Time", "Dietary", "Parking", "Team", "Role")

/**
 * Palette for the person avatars.
 */
internal val PERSON_PALETTE = listOf(
    Color(0xFF2E8B8B), Color(0xFFB4487A), Color(0xFF3A6FB0),
    Color(0xFF8A6D2F), Color(0xFF5C8A3A), Color(0xFFB05A3A),
)

/**
 * An 8 dp gap between neighbouring children, for use wherever an Arrangement is taken.
 */
internal val CardGap = Arrangement.spacedBy(8.dp)

/** The palette colour for the `index`-th person (repeats past the palette length). */
internal fun personColour(index: Int): Color = PERSON_PALETTE[index.mod(PERSON_PALETTE.size)]

/**
 * The caller's modifier comes first, so any padding it adds sits outside the 14 dp top and 8 dp
 * bottom padding added here.
 */
@Composable
internal fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    val c = LocalCalendarColors.current
    Text(
        text = text.uppercase(),
        modifier = modifier.padding(top = 14.dp, bottom = 8.dp),
        color = c.muted,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = LocalBodyFontFamily.current,
        letterSpacing = 1.2.sp,
    )
}

/**
 * Clipping before the background makes the surface fill follow the 13 dp corners, and the border
 * is drawn on the same shape. Children stack in a Column, with CardDivider available to separate
 * them.
 */
@Composable
internal fun InviteCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val c = LocalCalendarColors.current
    val shape = RoundedCornerShape(13.dp)
    Column(
        modifier.fillMaxWidth().clip(shape).background(c.surface).border(1.dp, c.border, shape),
        content = { content() },
    )
}

/**
 * A full-width 1 dp line in the theme's divider colour.
 */
@Composable
internal fun CardDivider() {
    Box(
        Modifier.fillMaxWidth().height(1.dp).background(LocalCalendarColors.current.divider),
    )
}

/** Label + sub-line with a trailing switch; tapping the row toggles it. */
@Composable
internal fun InviteToggleRow(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // clickable comes before padding, so the padded area is part of the tap target. A row tap
    // reports the negation of the current checked, and the switch reports its own change through
    // the same onChange, so the caller must feed the new value back through checked.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(role = Role.Switch) { onChange(!checked) }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the title all the leftover width, which pins the switch to the right
        // edge.
        RowTitle(title = title, subtitle = subtitle, modifier = Modifier.weight(1f))
        InviteSwitch(checked = checked, onChange = onChange)
    }
}

/** An accent-tinted switch. */
@Composable
internal fun InviteSwitch(checked: Boolean, onChange: (Boolean) -> Unit) {
    val c = LocalCalendarColors.current
    // Only the two track colours are overridden; every other switch colour keeps the Material 3
    // default.
    androidx.compose.material3.Switch(
        checked = checked,
        onCheckedChange = onChange,
        colors = androidx.compose.material3.SwitchDefaults.colors(
            checkedTrackColor = c.accent,
            uncheckedTrackColor = c.surface2,
        ),
    )
}

/** A tappable row with an optional leading slot and a trailing chevron. */
@Composable
internal fun ChevronRow(
    title: String,
    subtitle: String?,
    onClick: () -> Unit,
    avatar: (@Composable () -> Unit)? = null,
) {
    val c = LocalCalendarColors.current
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The leading slot and its 11 dp spacer appear only when an avatar lambda is passed;
        // otherwise the title starts at the row padding.
        avatar?.let {
            it()
            Spacer(Modifier.width(11.dp))
        }
        RowTitle(title = title, subtitle = subtitle, modifier = Modifier.weight(1f))
        // The chevron has no content description because it is decorative; the row's Button role
        // carries the semantics.
        Icon(
            imageVector = Icons.Default.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = c.faint,
        )
    }
}

@Composable
internal fun RowTitle(title: String, subtitle: String?, modifier: Modifier = Modifier) {
    val c = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    Column(modifier) {
        Text(
            text = title,
            color = c.text,
            fontSize = 14.5.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = font,
        )
        // A null, empty or blank subtitle drops the second line and its top padding entirely,
        // leaving only the title.
        if (!subtitle.isNullOrBlank()) {
            Text(
                text = subtitle,
                modifier = Modifier.padding(top = 1.dp),
                color = c.muted,
                fontSize = 12.sp,
                fontFamily = font,
            )
        }
    }
}

/** A coloured circle with the first letter of the name, or "?" when there is none. */
@Composable
internal fun PersonInitial(name: String, colour: Color, size: Int = 36) {
    // Trimming comes before taking the first character, so "  ada" gives "A", while an empty or
    // all-space name gives "?".
    val initial = name.trim().take(1).uppercase().ifEmpty { "?" }
    Box(
        Modifier.size(size.dp).clip(CircleShape).background(colour),
        contentAlignment = Alignment.Center,
    ) {
        // One size value serves as dp for the circle and, scaled by 0.39, as sp for the letter;
        // the default 36 gives a 36 dp circle with a 14.04 sp letter.
        Text(
            text = initial,
            color = Color.White,
            fontSize = (size * 0.39f).sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}

/**
 * The event-context strip: a wash of the event colour with faint rings and a coin
 * watermark, the event title, and its time line.
 */
@Composable
internal fun EventStrip(title: String, whenText: String, eventColour: Color) {
    val c = LocalCalendarColors.current
    val headerFont = rememberHeaderFontFamily()
    // The background sits 42% of the way from the surface colour to the event colour.
    val tint = lerp(c.surface, eventColour, 0.42f)
    // Coin watermark, drawn with the rings beneath the text.
    val coin = painterResource(Res.drawable.calendite_coin_mono)
    // The rings reach a radius of 94 dp from a point near the top-right corner, so most of each
    // ring falls outside the strip; the rounded clip and clipToBounds keep the drawing inside.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(13.dp))
            .background(tint)
            .clipToBounds(),
        contentAlignment = Alignment.TopStart,
    ) {
        // matchParentSize makes the Canvas follow the Box's size, which the Column sets, without
        // changing it. The Canvas is declared first so it draws beneath the text, and the coin is
        // drawn after the rings so it sits on top of them.
        Canvas(Modifier.matchParentSize()) {
            drawRings(eventColour)
            drawCoin(coin, eventColour)
        }
        // The 58 dp end padding keeps the text clear of the coin, which is 40 dp wide and centred
        // 26 dp in from the right edge, so it spans from 6 dp to 46 dp in.
        Column(
            Modifier.fillMaxWidth().padding(start = 14.dp, end = 58.dp, top = 12.dp, bottom = 12.dp),
        ) {
            Text(
                text = title,
                color = c.text,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = headerFont,
            )
            // The time line is the text colour moved 30% toward the event colour.
            Text(
                text = whenText,
                modifier = Modifier.padding(top = 2.dp),
                color = lerp(c.text, eventColour, 0.30f),
                fontSize = 12.sp,
                fontFamily = LocalBodyFontFamily.current,
            )
        }
    }
}

/** The rings' centre, near the strip's top-right corner. */
private fun DrawScope.ringCentre(): Offset = Offset(size.width - 26.dp.toPx(), 2.dp.toPx())

/** The coin watermark centred on the rings: 45%-alpha, tinted in the event colour. */
private fun DrawScope.drawCoin(coin: Painter, eventColour: Color) {
    // The painter draws from its top-left corner, so the origin is moved to the centre minus half
    // the side. For a strip 300 dp wide, the centre is (274, 2) dp and the origin is (254, −18)
    // dp, so the upper part of the coin is clipped off above the strip.
    val side = 40.dp.toPx()
    val c = ringCentre()
    val w = c.x - side / 2f
    val h = c.y - side / 2f
    translate(left = w, top = h) {
        with(coin) { draw(size = Size(side, side), alpha = 0.45f, colorFilter = ColorFilter.tint(eventColour)) }
    }
}

/**
 * Five concentric outlines with radii 30 to 94 dp in steps of 16, each a 1.2 dp stroke in the
 * event colour at 22% alpha.
 */
private fun DrawScope.drawRings(eventColour: Color) {
    val centre = ringCentre()
    listOf(30, 46, 62, 78, 94).forEach { r ->
        drawCircle(
            color = eventColour.copy(alpha = 0.22f),
            radius = r.dp.toPx(),
            center = centre,
            style = Stroke(width = 1.2f.dp.toPx()),
        )
    }
}

/** Full-width accent button; muted and not clickable when disabled. */
@Composable
internal fun ContinueButton(label: String = "Continue", enabled: Boolean = true, onClick: () -> Unit) {
    // The outer padding comes before clickable, so the 12 dp and 18 dp margins are not tappable.
    // With enabled false, taps are ignored and the fill and label change to surface2 and muted.
    val c = LocalCalendarColors.current
    Box(
        Modifier
            .padding(top = 12.dp, bottom = 18.dp)
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (enabled) c.accent else c.surface2)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (enabled) c.bg else c.muted,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}

/** How an [InviteSheetButton] is drawn: accent-filled or outlined. */
internal enum class InviteButtonStyle { Primary, Outline }

/** A rounded button of the invite screens; muted and not clickable when disabled. */
@Composable
internal fun InviteSheetButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: InviteButtonStyle = InviteButtonStyle.Primary,
    enabled: Boolean = true,
) {
    val c = LocalCalendarColors.current
    val shape = RoundedCornerShape(10.dp)
    // Disabled takes precedence over style for both fill and text colour. Only Outline gets a
    // border, in accent when enabled and in the border colour when disabled, so a disabled Primary
    // shows a flat surface2 fill with no border.
    val filled = style == InviteButtonStyle.Primary
    // The 6 dp vertical padding lies outside the tap target, while the 14 dp horizontal padding
    // comes after clickable, so that padding is tappable.
    Box(
        modifier
            .padding(vertical = 6.dp)
            .height(40.dp)
            .clip(shape)
            .background(if (!enabled) c.surface2 else if (filled) c.accent else Color.Transparent)
            .then(if (filled) Modifier else Modifier.border(1.dp, if (enabled) c.accent else c.border, shape))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (!enabled) c.muted else if (filled) c.bg else c.accent,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}

/** A small uppercase status chip coloured by its tone. */
@Composable
internal fun StatusChip(text: String, tone: ChipTone) {
    val c = LocalCalendarColors.current
    // Each tone chooses a text colour and a fill colour. Pending has a transparent fill, so it
    // alone gets a 1 dp border below to show its outline.
    val (fg, bg) = when (tone) {
        ChipTone.Going -> c.accent to c.accentBg
        ChipTone.Quiet -> c.muted to c.surface2
        ChipTone.Danger -> c.danger to c.danger.copy(alpha = 0.13f)
        ChipTone.Pending -> c.muted to Color.Transparent
    }
    val shape = RoundedCornerShape(7.dp)
    Text(
        text = text.uppercase(),
        modifier = Modifier
            .clip(shape)
            .background(bg)
            .then(if (tone == ChipTone.Pending) Modifier.border(1.dp, c.border, shape) else Modifier)
            .padding(horizontal = 7.dp, vertical = 3.dp),
        color = fg,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = LocalBodyFontFamily.current,
        letterSpacing = 0.8.sp,
    )
}

/**
 * The outlined-field colour set the sheets share — accent focus ring, themed surface.
 */
@Composable
internal fun inviteFieldColours(): androidx.compose.material3.TextFieldColors {
    // Reads the colour local, so it can only be called during composition. Only the listed slots
    // are set; all other field colours keep the Material 3 outlined defaults.
    val c = LocalCalendarColors.current
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = c.text,
        unfocusedTextColor = c.text,
        focusedContainerColor = c.surface,
        unfocusedContainerColor = c.surface,
        cursorColor = c.accent,
        focusedBorderColor = c.accent,
        unfocusedBorderColor = c.border,
        focusedLabelColor = c.accent,
        unfocusedLabelColor = c.muted,
    )
}

@Composable
internal fun FootNote(text: String) {
    // A muted 12 sp note with a 16 sp line height, for short explanations under a section.
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
        color = LocalCalendarColors.current.muted,
        fontSize = 12.sp,
        fontFamily = LocalBodyFontFamily.current,
        lineHeight = 16.sp,
    )
}

/** Joins a preview list with commas and a trailing full stop, or returns `empty`. */
internal fun List<String>.asSummary(empty: String): String =
    if (isEmpty()) empty else joinToString(", ") + "."
