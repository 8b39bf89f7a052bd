package com.ralrazo.ui.screens.calendar_view.year_view

import com.ralrazo.models.units.Month
import com.ralrazo.ui.calendar.EventSegment
import com.ralrazo.ui.calendar.renderHeightDp
import kotlinx.datetime.LocalDate

/**
 * The segment at index i has its top at tops[i]. A lowest bottom of 34 gives a natural height of
 * 20+34+3+1 = 58.
 */
class PlannerRowModel(
    val month: Month,
    val dates: List<LocalDate>,
    val segments: List<EventSegment>,
    val tops: List<Int>,
) {
    /** The row's natural height: the lowest segment bottom plus fixed padding, or a minimum when empty. */
    val naturalHeight: Int = (segments.indices
        .maxOfOrNull { tops[it] + segments[it].renderHeightDp() }
        ?.let { 20 + it + 3 + 1 }
        ?: 32)
}
