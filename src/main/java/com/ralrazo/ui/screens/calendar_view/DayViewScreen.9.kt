package com.ralrazo.ui.screens.calendar_view

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarColors
import com.ralrazo.CalendarState
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventSeries
import com.ralrazo.ui.calendar.ClockChange
import com.ralrazo.ui.calendar.ClockTimeline
import com.ralrazo.ui.calendar.halfHourLines
import com.ralrazo.ui.calendar.hourLines
import kotlinx.datetime.LocalDate
import kotlin.math.roundToInt

/**
 * Draws the day grid: the repeated hour band of a backward clock change, hour and
 * half-hour lines, and the gutter divider.
 */
private fun drawDayGrid(
    change: ClockChange?,
    colors: CalendarColors,
    gutterPx: Float,
    hourHeightPx: Float,
    timeline: ClockTimeline,
    totalHours: Float,
    drawScope: DrawScope,
) {
    // The repeated hour band is drawn before the lines so that the hour and half-hour lines paint
    // over it. It covers minutes atMinute - amount to atMinute. For example, atMinute 180 and
    // amount 60 shade 2 to 3 hours down the grid. It starts at the gutter and spans the rest of
    // the width.
    change?.let {
        if (it.goesBack) {
            drawScope.drawRect(
                color = colors.divider.copy(alpha = 0.45f),
                topLeft = Offset(gutterPx, (it.atMinute - it.amount) / 60f * hourHeightPx),
                size = Size(
                    drawScope.size.width - gutterPx,
                    it.amount / 60f * hourHeightPx,
                ),
            )
        }
    }

    val lines = hourLines(timeline, change)
    lines.forEach { hour ->
        val y = hour * hourHeightPx / 60f
        drawScope.drawLine(
            color = colors.divider,
            start = Offset(0f, y),
            end = Offset(drawScope.size.width, y),
            strokeWidth = drawScope.run { 1.dp.toPx() },
        )
    }
    // Half-hour lines are derived from the same list as the hour lines, so both stay aligned with
    // the clock change.
    halfHourLines(lines).forEach { half ->
        val y = half * hourHeightPx / 60f
        drawScope.drawLine(
            color = colors.divider.copy(alpha = 0.4f),
            start = Offset(0f, y),
            end = Offset(drawScope.size.width, y),
            strokeWidth = drawScope.run { 1.dp.toPx() },
        )
    }
    // The divider runs the full day height, totalHours hour heights.
    drawScope.drawLine(
        color = colors.divider,
        start = Offset(gutterPx, 0f),
        end = Offset(gutterPx, hourHeightPx * totalHours),
        strokeWidth = drawScope.run { 1.dp.toPx() },
    )
}

/** Opens the detail sheet for an event series at the instance's tick. */
private fun openSeriesDetail(
    state: CalendarState,
    date: LocalDate,
    inst: EventInstance,
    series: EventSeries,
) {
    state.openEventDetail(series, date, inst.tick)
}

/** Opens the detail sheet for an event series at the instance's tick. */
private fun openSeriesDetailFromList(
    state: CalendarState,
    date: LocalDate,
    inst: EventInstance,
    series: EventSeries,
) {
    state.openEventDetail(series, date, inst.tick)
}

/** Opens the detail sheet of an inner event within its parent event. */
private fun openInnerEventDetail(
    state: CalendarState,
    inst: EventInstance,
    inner: EventInstance,
) {
    state.openInnerEventDetail(inner, inst.event)
}

/** Opens the detail sheet for the event an instance belongs to. */
private fun openInstanceDetail(
    state: CalendarState,
    date: LocalDate,
    instance: EventInstance,
) {
    state.openEventDetail(instance.event, date, instance.tick)
}

/** Opens the detail sheet for the event an instance belongs to. */
private fun openInstanceDetailFromDay(
    state: CalendarState,
    date: LocalDate,
    instance: EventInstance,
) {
    state.openEventDetail(instance.event, date, instance.tick)
}

/**
 * Left edge of slot [i]. The column is divided by `count` and the slot sits
 * at `index`.
 */
private fun slotLeft(colLeft: Dp, colWidth: Dp, slots: List<DaySlot>, i: Int): Dp =
    colLeft + colWidth * slots[i].index / slots[i].count

/**
 * The width is the column split evenly by count, so count must be above zero. With a 300dp column,
 * count 3 and index 2, the slot sits at 200dp and is 100dp wide.
 */
private fun slotWidth(colWidth: Dp, slots: List<DaySlot>, i: Int): Dp =
    colWidth / slots[i].count

/** Whether an instance can be resized: only with a pointer and only when it isn't read-only. */
private fun resizable(pointer: Boolean, inst: EventInstance) = pointer && !inst.isReadOnly

/** Accent dot at the leading edge and an accent line across the middle of the canvas. */
private fun drawAccentMarker(colors: CalendarColors, drawScope: DrawScope) {
    val y = drawScope.size.height / 2f
    drawScope.drawCircle(
        color = colors.accent,
        radius = drawScope.run { 4.dp.toPx() },
        center = Offset(0f, y),
    )
    drawScope.drawLine(
        color = colors.accent,
        start = Offset(0f, y),
        end = Offset(drawScope.size.width, y),
        strokeWidth = drawScope.run { 2.dp.toPx() },
    )
}

/**
 * Vertical offset for one day: the scroll position clamped to the day's range,
 * from its top in [tops] to that top plus its height in [dayPxs].
 */
private fun Density.dayOffset(
    tops: List<Float>,
    dayIdx: Int,
    scrollState: ScrollState,
    dayPxs: List<Float>,
): IntOffset {
    val top = tops[dayIdx].roundToInt()
    // Before the day's top, the offset sticks at the top; past its end, it stops at top plus the
    // rounded height. The rounded height must not be negative, or coerceIn throws.
    return IntOffset(0, scrollState.value.coerceIn(top, top + dayPxs[dayIdx].roundToInt()))
}
