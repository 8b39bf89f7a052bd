/*
 * Renders the phone agenda as a lazily composed, scrolling list built from the grouped days that
 * CalendarState supplies. Each day becomes one keyed item, so only visible days are composed and
 * each is tracked by its date across updates. Tapping a line writes the chosen instance to
 * state.selectedEvent.
 */
package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarColors
import com.ralrazo.CalendarState
import com.ralrazo.models.EventInstance
import kotlinx.datetime.LocalDate

// Phone agenda: each day is a date gutter beside that day's event lines, followed by a divider;
// the footer slot closes the list.
@Composable
internal fun PhoneAgendaEventList(
    state: CalendarState,
    modifier: Modifier = Modifier,
    footer: @Composable () -> Unit = {}
) {
    val colors = LocalCalendarColors.current
    // The days are regrouped only when state.agendaDates changes; other recompositions reuse the
    // cached list of date and event pairs.
    val days = remember(state.agendaDates) { state.agendaDays() }
    LazyColumn(modifier = modifier.fillMaxWidth(), contentPadding = PaddingValues(bottom = 24.dp)) {
        days.forEach { (date, dayEvents) ->
            item(key = "day-" + date.toString()) {
                Column {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        DateGutter(date = date, today = state.today, colors = colors, narrow = true)
                        Column(
                            modifier = Modifier.weight(1f).padding(start = 6.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // This is remembered per state, so DayAgendaLines gets the same lambda
                            // instance on each recomposition instead of a new one.
                            val openFun = remember(state) {
                                { inst: EventInstance ->
                                    state.selectedEvent = inst
                                }
                            }
                            DayAgendaLines(day = dayEvents, state = state, onOpen = openFun)
                        }
                    }
                    HorizontalDivider(thickness = 1.dp, color = colors.divider)
                }
            }
        }
        // The footer is added after all day items, so it always scrolls in last.
        item(key = "footer") { footer() }
    }
}
