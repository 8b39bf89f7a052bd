package com.ralrazo.ui.screens.calendar_view

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.calendar.ClockChange
import com.ralrazo.ui.calendar.ClockTimeline
import com.ralrazo.ui.calendar.TimeGutterLabel
import com.ralrazo.ui.calendar.clockText
import com.ralrazo.ui.calendar.secondPassHours

// Hour labels of a day with a clock change: the hours before the change, the times
// just before and after the change line, and the hours after it (repeated hours are
// placed at their second pass).
@Composable
private fun ClockChangeGutter(
    change: ClockChange,
    timeline: ClockTimeline,
    dayTop: Dp,
    fromHour: Int,
    lastDay: Boolean,
    inter: FontFamily
) {
    val colors = LocalCalendarColors.current
    val lineY = clockChangeY(dayTop, change.atMinute)
    // shiftMinutes may be negative, e.g. atMinute 120 with shift -60 gives 60.
    val after = change.atMinute + change.shiftMinutes
    for (h in fromHour..24) {
        val mins = h * 60
        // Hours at or past the change are labelled around the line and by the loop below.
        if (mins >= change.atMinute) break
        TimeGutterLabel(clockText(mins), clockChangeY(dayTop, mins), DAY_GUTTER, colors, inter)
    }
    TimeGutterLabel(
        clockText(change.atMinute - 1), lineY - 8.dp, DAY_GUTTER, colors, inter
    )
    TimeGutterLabel(clockText(after), lineY + 10.dp, DAY_GUTTER, colors, inter)
    val secondPass = secondPassHours(change).toMap()
    // The 24:00 label is drawn only on the last day.
    val span = if (lastDay) 24 else 23
    // Starts at the first whole hour after the new clock time, e.g. after = 180 starts at hour 4,
    // because 180 already has its own label below the line.
    for (h in (after / 60) + 1..span) {
        val mins = h * 60
        TimeGutterLabel(
            clockText(mins),
            clockChangeY(dayTop, secondPass[mins] ?: timeline.startOf(mins)),
            DAY_GUTTER, colors, inter
        )
    }
}

/** Index of the last day whose top is at or above y, or 0 if there is none. */
fun dayIndexAt(y: Float, tops: List<Float>): Int =
    tops.indexOfLast { it <= y }.coerceAtLeast(0)
