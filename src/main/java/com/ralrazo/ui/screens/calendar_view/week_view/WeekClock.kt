package com.ralrazo.ui.screens.calendar_view.week_view

import kotlin.math.roundToInt

import com.ralrazo.ui.calendar.clockText

/**
 * The week's clock model: the grid's height, each day's row clock, the shift line and
 * the grid's left-rail labels.
 *
 * A week can be built three ways:
 *
 * - **Plain**: 24 hours, every row on the ordinary clock.
 * - **Going back**: the grid grows by the repeated time, the day of the change is
 *   labelled "Clocks Go Back" and the other days mark the band beside the extra time.
 * - **Going forward**: the grid stays 24 hours and the day of the change marks the
 *   skipped band, labelled "Clocks Go Forward".
 *
 * @param axisHours height of the grid in hours: 24 normally, 24 plus the repeated time
 *   on a going-back week.
 * @param lineAt the shift line's hour offset into the grid, or null.
 * @param marks the grid's left-rail labels as (minutes-into-the-grid, clock text) pairs.
 */
data class WeekClock(
    val axisHours: Float,
    val rows: List<WeekRowClock>,
    val lineAt: Float? = null,
    val marks: List<Pair<Int, String>> = (0..24).map { it * 60 to clockText(it * 60) },
) {
    /** Label positions, in minutes, for one day's row: its own hour marks, or else the week's. */
    fun marksFor(index: Int): List<Int> = rows[index].hourMarks ?: marks.map { it.first }

    /** The clock minute at [axisHour] along row [index], read through that row's timeline. */
    fun clockMinuteAt(index: Int, axisHour: Float): Int = rows[index].timeline.clockAt((axisHour * 60).roundToInt())

    companion object {
        /**
         * Seven rows, one per weekday, none with its own hour marks, so every row reads the
         * default marks: each whole hour from 0 to 24, 25 labels in all.
         */
        val Plain = WeekClock(
            axisHours = 24f,
            rows = List(7) { WeekRowClock() },
        )
    }
}
