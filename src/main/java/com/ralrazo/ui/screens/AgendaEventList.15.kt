package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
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

// One day's row of the agenda: the date gutter, the event lines and a divider below.
@Composable
internal fun LazyItemScope.agendaEventListItem(
    colors: CalendarColors,
    date: LocalDate,
    state: CalendarState,
    oneLine: Boolean,
    dayEvents: List<EventInstance>,
) {
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DateGutter(date = date, today = state.today, colors = colors)
            // Weight 1f gives the event lines all the width the date gutter leaves. Lines are
            // spaced 2dp apart in one-line mode and 4dp otherwise.
            Column(
                Modifier
                    .weight(1f)
                    .padding(start = 8.dp),
                verticalArrangement = Arrangement.spacedBy(if (oneLine) 2.dp else 4.dp),
            ) {
                // Remembered per state, so recompositions with the same state reuse one lambda
                // instance and DayAgendaLines is not handed a new onOpen each time.
                val onOpen = remember(state) { { instance: EventInstance -> eventOpenHandler(state, instance) } }
                DayAgendaLines(
                    day = dayEvents,
                    state = state,
                    onOpen = onOpen,
                    oneLine = oneLine,
                )
            }
        }
        // Sits outside the padded Row, so it spans the full width below each day.
        HorizontalDivider(thickness = 1.dp, color = colors.divider)
    }
}

@Composable
internal fun LazyItemScope.agendaEventListFooter(
    footer: @Composable () -> Unit,
) {
    footer()
}
