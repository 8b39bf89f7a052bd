package com.ralrazo.ui.components.date_picker

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.ralrazo.CalendarColors
import com.ralrazo.LocalCalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.models.units.Month
import com.ralrazo.ui.components.calendar_preview.SharedCalendarHeader
import com.ralrazo.ui.components.date_range.SegmentedDateField

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate

/**
 * Expanded card layout. Through weight(1f), the agenda takes all the height left over by the
 * header, date field, month header and action row.
 */
@Composable
private fun ColumnScope.EventsCardContent(
    state: DatePickerState,
    today: LocalDate,
    scope: CoroutineScope,
    list: LazyListState,
    agendaDays: AgendaDays,
    accent: Color,
    colors: CalendarColors,
    eventCache: PickerEventCache,
    onDismiss: () -> Unit,
    onConfirm: (LocalDate) -> Unit,
    shownMonth: State<Month>,
) {
    // Top bar (expanded layout)
    PickerHeader(
        expanded = true,
        onToday = state.picked == today && shownMonth.value == monthOf(today),
        onTodayTap = remember(state, today, scope, list, agendaDays) {
            {
                // Picking today does not move the agenda by itself, so the list is also scrolled
                // to the start of today's week.
                state.pick(today)
                scrollToWeekStart(scope, list, agendaDays, today)
            }
        },
        onToggle = remember(state) {
            {
                // Before collapsing, the compact view is pointed at the month of the picked date,
                // not the month the agenda was scrolled to.
                state.viewMonth = monthOf(state.picked)
                state.expanded = false
            }
        },
    )

    // Typed date field
    SegmentedDateField(
        label = "Date",
        date = state.picked,
        active = true,
        accent = accent,
        colors = colors,
        onPick = remember(state) { { date: LocalDate -> state.pick(date) } },
        modifier = Modifier
            .fillMaxWidth()
            .helpTopic("date.typed"),
        compact = true,
    )

    // In-card calendar header
    val displayedMonth = shownMonth.value
    // The title follows shownMonth rather than state.viewMonth. The arrows move the agenda list in
    // a coroutine instead of setting a month directly.
    SharedCalendarHeader(
        colors = colors,
        month = displayedMonth,
        onPrevious = remember(scope, list, agendaDays) {
            { scope.launch { stepBack(list, agendaDays, shownMonth) } }
        },
        onNext = remember(scope, list, agendaDays) {
            { scope.launch { stepForward(list, agendaDays, shownMonth) } }
        },
        modifier = Modifier.helpTopic("date.agenda"),
    )

    // Agenda
    DatePickerAgenda(
        days = agendaDays,
        state = list,
        selected = state.picked,
        today = today,
        accent = accent,
        eventCache = eventCache,
        onPick = remember(state) { { date: LocalDate -> state.pick(date) } },
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .helpTopic("date.agenda"),
    )

    // Actions
    PickerActions(
        onCancel = onDismiss,
        onContinue = remember(onConfirm, state) { { onConfirm(state.picked) } },
    )
}

private fun scrollToWeekStart(
    scope: CoroutineScope,
    list: LazyListState,
    agendaDays: AgendaDays,
    date: LocalDate,
) {
    // animateScrollToItem suspends, so it is launched in the caller's scope and this function
    // returns at once.
    scope.launch { list.animateScrollToItem(agendaDays.weekStartIndex(date)) }
}

@Composable
private fun RowScope.CancelLabel(font: FontFamily) {
    // No color is given, so the label takes the ambient content color of its container.
    Text(text = "Cancel", fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = font)
}

@Composable
private fun RowScope.ContinueLabel(font: FontFamily) {
    Text(
        text = "Continue",
        color = LocalCalendarColors.current.onAccent,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = font,
    )
}
