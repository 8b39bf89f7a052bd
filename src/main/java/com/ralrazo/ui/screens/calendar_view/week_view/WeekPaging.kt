package com.ralrazo.ui.screens.calendar_view.week_view

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlinx.datetime.plus

/**
 * The pager's index ↔ Monday arithmetic, kept out of the composable so it can be
 * read and tested on its own. The anchor's week sits at [anchorIndex]; every other
 * index is a whole number of weeks away from it.
 */
class WeekPaging(private val anchor: LocalDate) {
    /** The number of pages, enough to page a long way in either direction. */
    val weekCount: Int = 10437

    /** The anchor week's index, in the middle of the pages. */
    val anchorIndex: Int = weekCount / 2

    /** The Monday the pager's index lands on, derived from the anchor. */
    fun mondayAt(index: Int): LocalDate = anchor.plus(DatePeriod(days = 7 * (index - anchorIndex)))

    /** The index of the week a Monday sits in, clamped to the pager's range. */
    fun indexOf(monday: LocalDate): Int {
        // Flooring keeps a date before the anchor in the earlier week: three days back gives -1,
        // not 0.
        val weeks = Math.floorDiv(anchor.daysUntil(monday), 7)
        // Dates past either end land on the first or last page.
        return (anchorIndex + weeks).coerceIn(0, weekCount - 1)
    }
}
