package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The touch-pinch base hour width: [stored] (in dp) when present, else the default hour
 * width, then floored at [fit] and capped at the larger of [fit] and
 * [PointerZoom.MaxHourWidth].
 */
internal fun touchHourWidth(stored: Float?, fit: Dp): Dp =
    (stored?.dp ?: HourWidth).coerceIn(fit, maxOf(fit, PointerZoom.MaxHourWidth))

/**
 * Computes the next pinch frame from a [PinchStart] snapshot. [scale] is the cumulative
 * pinch scale; the width is clamped to [minWidth]..max([minWidth], [maxWidth]), the hour
 * under [focusX] stays under the fingers as the width changes, and the scroll is floored at 0.
 */
internal fun pinchStep(
    start: PinchStart,
    scale: Float,
    focusX: Float,
    minWidth: Float,
    maxWidth: Float,
): PinchStep {
    // maxOf keeps the range valid when maxWidth is below minWidth, where coerceIn would throw. A
    // 60 dp start width at scale 1.5 gives 90.
    val next = (start.hourWidth * scale).coerceIn(minWidth, maxOf(minWidth, maxWidth))
    // Anchor hour 8.5 at width 90 sits at 765; minus focus 200 gives scroll 565. The floor at 0
    // lets the anchor drift near the start.
    val scroll = (start.anchorHour * next - focusX).coerceAtLeast(0f)
    return PinchStep(next, scroll)
}

/** The fractional hour under [focusX] at [scroll] and hour width [hourWidth]. */
internal fun hourAt(focusX: Float, scroll: Float, hourWidth: Float): Float =
    (scroll + focusX) / hourWidth

private const val LabelSpacing = 46f

/**
 * The smallest hour-label step (1, 2, 3 or 6 hours) that keeps the ruler labels at least
 * [LabelSpacing] dp apart at [hourWidth]; 6 when none does.
 */
internal fun hourLabelStep(hourWidth: Dp): Int =
    listOf(1, 2, 3, 6).firstOrNull { hourWidth.value * it >= LabelSpacing } ?: 6

/** Minimum hour width, in dp, for drawing the half-hour lines. */
internal val HalfHourLineMinWidth: Float = 40.dp.value
