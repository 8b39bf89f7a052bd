package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import com.ralrazo.CalendarColors
import com.ralrazo.CalendarState
import com.ralrazo.models.EventInstance
import kotlinx.datetime.LocalDate
import kotlinx.datetime.number

// Minimum available width at which agenda rows are laid out on a single line.
private val OneLineRowMinWidth = 1120.dp

/** Emits the agenda list: a sticky month band per month, one item per day, and an optional footer. */
private fun LazyListScope.agendaItems(
    days: List<Pair<LocalDate, List<EventInstance>>>,
    footer: (@Composable () -> Unit)?,
    colors: CalendarColors,
    state: CalendarState,
    oneLine: Boolean,
) {
    var lastMonth: Pair<Int, Int>? = null
    days.forEach { (date, dayEvents) ->
        val month = date.year to date.month.number
        // Bands are emitted only when the month changes, so days must be grouped by month. A month
        // that reappears later would emit a second header with the same key, which LazyColumn
        // rejects, and the same holds for a repeated date below.
        if (month != lastMonth) {
            lastMonth = month
            // Number of agenda items across all days of this month, shown in the month band.
            val count = days
                .filter { (d, _) -> (d.year to d.month.number) == month }
                .sumOf { dayAgendaItems(it.second).size }
            stickyHeader(key = "month-${month.first}-${month.second}") {
                MonthBand(date, count, colors)
            }
        }
        item(key = "day-$date") {
            agendaEventListItem(colors, date, state, oneLine, dayEvents)
        }
    }
    footer?.let { content -> item(key = "footer") { content() } }
}

@Composable
private fun BoxWithConstraintsScope.agendaContent(
    bottomPadding: Dp,
    listState: LazyListState,
    days: List<Pair<LocalDate, List<EventInstance>>>,
    colors: CalendarColors,
    state: CalendarState,
    footer: (@Composable () -> Unit)?,
) {
    // A width of exactly 1120.dp already counts as one-line.
    val oneLine = maxWidth >= OneLineRowMinWidth

    // The content lambda is rebuilt only when one of these inputs changes.
    val milestoneRemember: LazyListScope.() -> Unit = remember(
        days,
        colors,
        state,
        oneLine,
        footer,
    ) { { agendaItems(days, footer, colors, state, oneLine) } }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(
            start = 28.dp,
            top = 0.dp,
            end = 28.dp,
            bottom = bottomPadding,
        ),
        content = milestoneRemember,
    )
}

/** Opens the detail view for the clicked event occurrence. */
private fun openEventDetail(state: CalendarState, instance: EventInstance) {
    state.openEventDetailSmart(instance.event, instance.occurrenceDate, instance.tick)
}

/** Sticky month header of the phone agenda list. */
@Composable
private fun LazyItemScope.phoneMonthHeader(date: LocalDate, count: Int, colors: CalendarColors, it: Int) {
    MonthBand(date, count, colors)
}
