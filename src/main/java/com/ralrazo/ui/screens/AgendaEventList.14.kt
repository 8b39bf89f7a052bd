package com.ralrazo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ralrazo.CalendarColors
import com.ralrazo.CalendarState
import com.ralrazo.MONTH_NAMES
import com.ralrazo.helper_extensions.capitalizeFirstLetter
import com.ralrazo.models.EventInstance
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlinx.datetime.number

// Sticky header content for one month section of the agenda list.
@Composable
private fun LazyItemScope.StickyMonthHeader(date: LocalDate, count: Int, colors: CalendarColors) =
    MonthBand(date, count, colors)

// Click handler for an agenda row: opens the detail view of the tapped occurrence.
private fun openEvent(state: CalendarState, instance: EventInstance) =
        state.openEventDetailSmart(instance.event, instance.occurrenceDate, instance.tick)

/**
 * Integer division rounds down, and the bucket edges keep the count at two or more: 14 days gives
 * "In 2 weeks", 59 gives 8, and 60 gives "In 2 months". Negative spans mirror this.
 */
fun relativeDay(today: LocalDate, date: LocalDate): String = when (val d = today.daysUntil(date)) {
    0              -> "Today"
    1              -> "Tomorrow"
    -1             -> "Yesterday"
    in 2..13       -> "In $d days"
    in 14..59      -> "In ${d / 7} weeks"
    in 60..Int.MAX_VALUE -> "In ${d / 30} months"
    in -13..-2     -> "${-d} days ago"
    in -59..-14    -> "${-d / 7} weeks ago"
    else           -> "${-d / 30} months ago"
}

/**
 * month.number runs 1 to 12, so subtract one for a zero-based index.
 */
private fun monthName(date: LocalDate): String =
    capitalizeFirstLetter(MONTH_NAMES[date.month.number - 1])
