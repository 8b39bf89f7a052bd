/*
 * Renders an agenda as one lazily scrolled list. Events are grouped by date, each date becomes one
 * day row, and a sticky month header is inserted before the first day of each new year and month.
 * The header's count totals the dayAgendaItems of every day in that month. An optional footer item
 * closes the list. A separate row composable shows a due label with a spoken description for
 * screen readers.
 */
package com.ralrazo.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.CalendarState
import kotlinx.datetime.number

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun PhoneAgendaEventList(
    events: List<CalEvent>,
    state: CalendarState,
    listState: LazyListState = rememberLazyListState(),
    bottomPadding: Dp,
    footer: (@Composable () -> Unit)? = null,
) {
    val colors = LocalCalendarColors.current
    // groupBy keeps dates in the order they first appear in events. remember rebuilds the grouping
    // only when the events list changes.
    val days = remember(events) { events.groupBy { it.date }.toList() }

    Box(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(bottom = bottomPadding)) {
            // The builder lambda resets this tracker each time it runs, so headers follow the
            // current days order.
            var lastMonth: Pair<Int, Int>? = null
            for ((date, dayEvents) in days) {
                // Pairing the year with the month number separates the same month in different
                // years.
                val key = date.year to date.month.number
                // A sticky month header starts each new month, showing that month's item count
                if (key != lastMonth) {
                    lastMonth = key
                    // This rescans every day, not just the following ones. Two March days with 2
                    // and 3 agenda items give 5.
                    val monthCount = days
                        .filter { it.first.year to it.first.month.number == key }
                        .sumOf { dayAgendaItems(it.second).size }
                    stickyHeader(key = "month-${key.first}-${key.second}") {
                        MonthBand(date, monthCount, colors)
                    }
                }
                // Keys built from the date let the list keep scroll position and item state when
                // events change.
                item(key = "day-$date") {
                    DayRow(date, dayEvents, state, colors)
                }
            }
            if (footer != null) {
                item(key = "footer") { footer() }
            }
        }
    }
}

@Composable
private fun AgendaRow(
    dueIn: DueIn,
    colors: CalendarColors,
    inter: FontFamily,
) {
    var confirmingDelete by remember { mutableStateOf(false) }
    Row {
        Column {
            Text(
                dueIn.label,
                modifier = Modifier.semantics { contentDescription = "Due in " + dueIn.spoken },
                color = colors.faint,
                fontFamily = inter,
            )
        }
        TextButton(onClick = { confirmingDelete = !confirmingDelete }) {
            Text("\u00d7", color = colors.faint, fontSize = 16.sp, fontFamily = inter)
        }
    }
}
