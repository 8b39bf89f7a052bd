/*
 * Maps pager page indexes to months and back, with page 2400 fixed to the anchor month.
 */
package com.ralrazo.ui.screens.calendar_view

import com.ralrazo.models.units.Month

class MonthPaging(private val anchor: Month) {
    val anchorPage: Int = 2_400
    val pageCount: Int = 4_801

    fun monthAt(page: Int): Month = anchor.plusMonths(page - anchorPage)

    /**
     * The result is clamped into 0..4800, so months more than 2400 steps from the anchor land on
     * the first or last page; monthAt has no such clamp.
     */
    fun pageOf(month: Month): Int =
        (anchorPage + anchor.monthsUntil(month)).coerceIn(0, pageCount - 1)
}
