package com.ralrazo.ui.screens

import androidx.compose.runtime.Composable
import com.ralrazo.CalendarState
import com.ralrazo.models.EventInstance

/**
 * Draws one day's agenda rows; an empty day draws nothing.
 */
@Composable
fun DayAgendaLines(
    day: List<EventInstance>,
    state: CalendarState,
    onOpen: (EventInstance) -> Unit,
    oneLine: Boolean = false
) {
    // Events are grouped by `dayAgendaItems`: a single event gets its own row, same-time groups share one.
    for (item in dayAgendaItems(day)) {
        // With oneLine, AgendaRow receives no onOpen; the compact row opens its own instance.
        when (item) {
            is DayAgendaItem.One ->
                if (oneLine) AgendaRow(item.instance, state)
                else CompactAgendaRow(item.instance, state, { onOpen(item.instance) })
            is DayAgendaItem.Times -> TimesAgendaRow(item, state, onOpen)
        }
    }
}
