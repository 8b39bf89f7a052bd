package com.ralrazo.ui.components.date_picker

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.ralrazo.CalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.components.calendar_preview.calendarSwipeModifier
import com.ralrazo.ui.components.calendar_preview.SharedCalendarHeader
import com.ralrazo.ui.components.calendar_preview.SharedCalendarWeekdayHeader
import com.ralrazo.ui.components.date_range.RangeCalendarGrid
import kotlinx.datetime.LocalDate

// Content of the date picker card: the header, month navigation, the weekday row,
// the month grid and the actions.
@Composable
private fun ColumnScope.DatePickerCardContent(
    state: DatePickerState,
    initialDate: LocalDate,
    today: LocalDate,
    accent: Color,
    colors: CalendarColors,
    onConfirm: (LocalDate) -> Unit,
    onDismiss: () -> Unit,
) {
        // Counts as on today only when today is picked and today's month is in view, so paging
        // away from that month clears the flag even though today stays picked.
        val onToday = state.picked == today && state.viewMonth == monthOf(today)
        // Here the header always renders collapsed, and its toggle only switches to the expanded
        // view.
        PickerHeader(expanded = false, onToday, onTodayTap = { state.pick(today) }, onToggle = { state.expanded = true })

        // The arrows and the grid swipe page months through the same previous() and next() calls,
        // so both stay in step.
        SharedCalendarHeader(
            colors,
            state.viewMonth,
            { state.viewMonth = state.viewMonth.previous() },
            { state.viewMonth = state.viewMonth.next() },
            Modifier.helpTopic("date.grid"),
        )

        // Month grid; swiping pages to the previous or next month.
        Column(Modifier.fillMaxWidth().helpTopic("date.grid").calendarSwipeModifier({ state.viewMonth = state.viewMonth.previous() }, { state.viewMonth = state.viewMonth.next() })) {
            SharedCalendarWeekdayHeader(colors)
            // The initial date is passed only while another day is picked.
            RangeCalendarGrid(
                state.viewMonth,
                state.picked,
                state.picked,
                today,
                accent,
                colors,
                { state.pick(it) },
                initialDate.takeIf { it != state.picked },
            )
        }

        // Continue confirms whatever is picked at the time of the tap, not the initial date.
        // Cancel hands no date back.
        PickerActions(
            onCancel = onDismiss,
            onContinue = { onConfirm(state.picked) },
        )
}
