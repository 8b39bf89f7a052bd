package com.ralrazo.ui.components.inputs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.LocalPickerAnchor
import com.ralrazo.ui.adaptive.clickable

/**
 * The shared chrome for the transient picker popovers.
 *
 *  - The popup spans the whole window; the card is placed just **below the opening control**
 *    (with no recorded anchor it centers) and **flips above** the control when there isn't room
 *    below. The anchor is a plain [Rect] snapshotted when the popover opens.
 *  - A tap outside the card calls [onKeep]; dismissing the popup calls [onCancel].
 *  - The popup is focusable, and the root is wrapped in `DisableSelection` so the text behind it
 *    can't be selected.
 */
@Composable
fun PickerPopover(
    width: Dp,
    padding: Dp,
    onKeep: () -> Unit,
    onCancel: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The bounds of the field that opened the popover, captured once when it opens.
    val anchor = LocalPickerAnchor.current
    // remember with no key keeps the first value, so later writes to anchor.bounds never move an
    // open card.
    val openedFromBounds = remember { anchor.bounds }

    // Release the anchor when the popover leaves composition.
    DisposableEffect(Unit) {
        // Cleared so a later popover whose opener records no bounds centres instead of reusing
        // these.
        onDispose { anchor.bounds = null }
    }

    // [WholeWindow] spans the popup over the whole window so [BelowOpener] can place the card in
    // window coordinates.
    Popup(
        popupPositionProvider = WholeWindow,
        onDismissRequest = onCancel,
        properties = PopupProperties(focusable = true),
    ) {
        DisableSelection {
            // The full-size surface behind the card: a tap on it keeps the edit, and key events
            // are handled here before they reach the card.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) { detectTapGestures { onKeep() } }
                    .onPreviewKeyEvent { event ->
                        when {
                            // Only key-down is handled, so each press acts once; other events
                            // return false and continue on to the card.
                            event.type != KeyEventType.KeyDown -> false
                            // Preview handlers run parent-first, so returning true consumes Escape
                            // and Enter before any field in the card sees them.
                            event.key == Key.Escape -> {
                                onCancel()
                                true
                            }
                            event.key == Key.Enter || event.key == Key.NumPadEnter -> {
                                onKeep()
                                true
                            }
                            else -> false
                        }
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                BelowOpener(opener = openedFromBounds) {
                    Card(width, padding, content)
                }
            }
        }
    }
}

/** The picker card: a shadowed, bordered rounded surface of the given [width]. */
@Composable
private fun Card(
    width: Dp,
    padding: Dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val calendarColors = LocalCalendarColors.current
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier = Modifier
            .width(width)
            .shadow(
                elevation = 18.dp,
                shape = shape,
                ambientColor = calendarColors.text.copy(alpha = .28f),
                spotColor = calendarColors.text.copy(alpha = .28f),
            )
            .background(calendarColors.surface, shape)
            .border(
                width = 1.dp,
                color = calendarColors.border,
                shape = shape,
            )
            // Consume taps inside the card so the surface behind it never sees them.
            .pointerInput(Unit) { detectTapGestures { } }
            .padding(padding),
        content = content,
    )
}

/**
 * Lays [content] out as a card placed just **below** the opener rect, or **above** it when it won't
 * fit beneath, clamped to the window. With no opener it is centered. The measure is detached
 * (`Constraints()`) so the card sizes to its content regardless of the window it lands in.
 */
@Composable
private fun BelowOpener(opener: Rect?, content: @Composable () -> Unit) {
    // Keyed on opener so a different rect builds a new policy; opener is snapshotted once, so the
    // policy is normally built once.
    val positionPolicy = remember(opener) {
        MeasurePolicy { measurables, constraints ->
            // Measure the card to its own size (not clamped to the window) so it can
            // overflow-and-flip; its final *position* is then clamped into view below.
            val card = measurables.single().measure(Constraints())
            // Converted with the current density, so spacing stays constant in dp across screens.
            val margin = 12.dp.toPx()
            val gap = 9.dp.toPx()
            val winW = constraints.maxWidth.toFloat()
            val winH = constraints.maxHeight.toFloat()
            // Centred: a 400-wide window and a 300-wide card give x = 50.
            val (x, y) = if (opener == null) {
                (winW - card.width) / 2f to (winH - card.height) / 2f
            } else {
                val below = opener.bottom + gap
                // Flip rule: with winH 800, margin 12, card height 300 and an opener from 570 to
                // 600, below is 609 and 609 + 300 > 788, so the card goes to 570 − 9 − 300 = 261.
                val top = if (below + card.height <= winH - margin) below else opener.top - gap - card.height
                // coerceIn throws when its minimum exceeds its maximum, so the upper bound is
                // raised to at least margin; a card wider than the window minus both margins is
                // pinned to the left margin.
                val left = opener.left.coerceIn(margin, (winW - margin - card.width).coerceAtLeast(margin))
                // The flipped top can go above the window, so it is clamped too; a card taller
                // than the window sits at the top margin.
                left to top.coerceIn(margin, (winH - margin - card.height).coerceAtLeast(margin))
            }
            // The layout takes the whole window so the card can be placed anywhere in it; the
            // float position is truncated to whole pixels.
            layout(constraints.maxWidth, constraints.maxHeight) { card.place(x.toInt(), y.toInt()) }
        }
    }
    Layout(content = content, measurePolicy = positionPolicy)
}

/**
 * A ruled group inside a picker card: a divider above, then the [content] column.
 */
@Composable
fun PickerSection(content: @Composable () -> Unit) {
    val calendarColors = LocalCalendarColors.current
    HorizontalDivider(
        modifier = Modifier.padding(top = 14.dp),
        thickness = 1.dp,
        color = calendarColors.divider,
    )
    Column(modifier = Modifier.padding(top = 12.dp)) { content() }
}

/** Bold, letter-spaced section label. */
@Composable
fun PickerLabel(text: String, color: Color, size: TextUnit) {
    Text(
        text = text,
        color = color,
        fontSize = size,
        fontWeight = FontWeight.Bold,
        fontFamily = LocalBodyFontFamily.current,
        letterSpacing = 1.3.sp,
    )
}

/**
 * A labelled `−  value  +` stepper ([onStep] gets -1 or 1, one day back or on). Each direction
 * is disabled independently through [canGoDown] / [canGoUp]; the middle shows [dayOffsetLabel]
 * of [value].
 */
@Composable
fun DayStepperRow(
    label: String,
    value: Int,
    canGoDown: Boolean,
    canGoUp: Boolean,
    onStep: (Int) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val calendarColors = LocalCalendarColors.current
        PickerLabel(label, calendarColors.muted, 9.5.sp)
        // One rounded control: a recessed surface2 pill with the three cells joined — `−`
        // and `+` are buttons, the label between them is the face itself.
        Row(
            modifier = Modifier
                .background(calendarColors.surface2, RoundedCornerShape(9.dp))
                .border(1.dp, calendarColors.border, RoundedCornerShape(9.dp))
                .padding(2.dp),
            horizontalArrangement = Arrangement.spacedBy(1.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onStep receives the raw direction; the caller applies it to value and decides
            // canGoDown and canGoUp.
            StepButton("\u2212", "One day back", enabled = canGoDown) { onStep(-1) }
            Text(
                text = dayOffsetLabel(value),
                modifier = Modifier.widthIn(min = 66.dp),
                color = calendarColors.text,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = LocalBodyFontFamily.current,
                textAlign = TextAlign.Center,
            )
            StepButton("+", "One day on", enabled = canGoUp) { onStep(1) }
        }
    }
}

/** A symbol cell of the joined [DayStepperRow] pill: a surface2 square, faint when disabled. */
@Composable
private fun StepButton(
    glyph: String,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val calendarColors = LocalCalendarColors.current
    // Remembered so the source survives recomposition; with indication null no press effect is
    // drawn.
    val source = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .size(24.dp)
            .background(calendarColors.surface2, RoundedCornerShape(6.dp))
            // Disabled cells ignore clicks, so a step never passes its bound.
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = enabled,
                onClickLabel = label,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            glyph,
            color = calendarColors.muted.copy(alpha = if (enabled) 1f else .30f),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}

/** Places the popup at the window's top-left corner, so its full-size content covers the window. */
private object WholeWindow : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset = IntOffset.Zero
}
