package com.ralrazo.ui.screens.calendar_view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.CalendarState
import com.ralrazo.MONTH_NAMES
import com.ralrazo.NewEventAnchor
import com.ralrazo.models.CalendarView
import com.ralrazo.models.EventInstance
import com.ralrazo.ui.adaptive.WindowPlace
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.adaptive.isPointerShell
import com.ralrazo.ui.adaptive.trackWindowPlace
import com.ralrazo.ui.screens.DayAgendaLines
import com.ralrazo.ui.screens.relativeDay
import com.ralrazo.ui.shell.LocalTitleBarInset
import com.ralrazo.ui.visibility.isVisibleIn
import com.ralrazo.ui.visibility.matchesTagFilter

@Composable
fun DayAgendaRail(state: CalendarState, modifier: Modifier = Modifier) {
    // Day rail — renders DayAgendaContent preceded by a 1px `divider` line
    // for the vertical boundary against the canvas.
    val colors = LocalCalendarColors.current
    Row(modifier) {
        // Emitted first in the Row, so the 1dp divider sits on the rail's leading edge next to the
        // canvas.
        Box(Modifier.width(1.dp).fillMaxHeight().background(colors.divider))
        DayAgendaContent(
            state,
            Modifier.fillMaxSize().background(if (isPointerShell()) colors.surface2 else colors.surface).padding(top = LocalTitleBarInset.current),
        )
    }
}

/**
 * The Day-view agenda body: the uppercase weekday eyebrow, big date + relative-day
 * label, the event rows for [state.selectedDate] and the add-event button. In
 * [DayAgendaRail] it sits beside a 1px vertical divider.
 */
@Composable
fun DayAgendaContent(state: CalendarState, modifier: Modifier = Modifier) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val headerFont = LocalHeaderFontFamily.current
    val date = state.selectedDate
    // The selected day's events through the Day view's visibility and tag filters,
    // sorted all-day first, then timed by start time.
    val events = state.selectedEvents
        .filter { it.isVisibleIn(CalendarView.DAY, state.tagFilter) }
        .filter { it.matchesTagFilter(state.tagFilter) }
        .sortedWith(compareBy({ !it.allDay }, { it.time }))

    // Turns the enum name into title case, e.g. MONDAY becomes Monday.
    val weekday = date.dayOfWeek.name.lowercase().replaceFirstChar { it.uppercase() }
    // monthNumber is 1-based and MONTH_NAMES is indexed from 0, so month 3 reads index 2.
    val monthName = MONTH_NAMES[date.monthNumber - 1]
    Column(modifier.padding(horizontal = 18.dp, vertical = 16.dp)) {
        Text(
            weekday.uppercase(), color = colors.faint, fontSize = 11.sp,
            fontWeight = FontWeight.Bold, fontFamily = inter, letterSpacing = 2.sp,
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "${date.dayOfMonth} $monthName",
                color = colors.text, fontSize = 26.sp, fontWeight = FontWeight.Bold,
                fontFamily = headerFont,
            )
            Text(
                relativeDay(state.today, date),
                color = colors.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                fontFamily = inter,
            )
        }
        Spacer(Modifier.height(16.dp))
        // Weighted so the list scrolls within the leftover height; the + Add Event
        // button below stays at the bottom.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The list is still passed to DayAgendaLines when empty; this label is the only
            // visible content then.
            if (events.isEmpty()) Text(
                "No events", modifier = Modifier.padding(top = 8.dp),
                color = colors.muted, fontSize = 14.sp, fontFamily = inter,
            )
            // Tapping a row opens that event's details.
            val onEventClick = remember(state, date) {
                { inst: EventInstance -> state.openEventDetail(inst.event, date, inst.tick) }
            }
            DayAgendaLines(events, state, onEventClick)
        }

        Spacer(Modifier.height(14.dp))
        // The add button tracks its window-space bounds so the new-event sheet can
        // anchor to it.
        val place = remember { WindowPlace() }
        // place is remembered once and stays the same object, so in practice this rebuilds on
        // state or date changes.
        val onAddEvent = remember(state, date, place) {
            {
                // When place has no bounds yet, the anchor is null and the new event starts
                // without one.
                state.startNewEvent(date, anchor = place.bounds()?.let {
                    NewEventAnchor(bounds = it, focusX = it.center.x)
                })
                // Ending with Unit makes the lambda's type () -> Unit whatever startNewEvent
                // returns, so it fits onClick.
                Unit
            }
        }
        // clip comes before background so the accent fill takes the 11dp rounded corners;
        // trackWindowPlace sees this same rounded box.
        Box(Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(11.dp)).background(colors.accent).trackWindowPlace(place).clickable(onClick = onAddEvent),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "+ Add Event", color = colors.bg, fontSize = 14.sp,
                fontWeight = FontWeight.Bold, fontFamily = inter,
            )
        }
    }
}
