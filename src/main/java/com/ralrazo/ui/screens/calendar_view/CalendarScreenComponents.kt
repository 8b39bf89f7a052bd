package com.ralrazo.ui.screens.calendar_view

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.CalendarState
import com.ralrazo.models.CalendarView
import com.ralrazo.models.EventInstance
import com.ralrazo.models.repeatsWithinDay
import com.ralrazo.models.intersects
import com.ralrazo.models.isDateSpan
import com.ralrazo.models.units.Month
import com.ralrazo.ui.calendar.computeTagFilterColours
import com.ralrazo.ui.colours.TagFilterState
import com.ralrazo.ui.visibility.isVisibleIn
import kotlinx.datetime.LocalDate

// The CalendarGrid composable lays out the weeks of a month and the events placed in them.
@Composable
fun CalendarGrid(
    state: CalendarState,
    month: Month,
    onDayClick: (LocalDate) -> Unit,
    onEventClick: (EventInstance) -> Unit,
    filterState: TagFilterState? = TagFilterState.None,
    gridHeight: Dp? = null,
    heightWhenTight: Dp? = gridHeight,
    onNextMonth: (() -> Unit)? = remember(state) {
        { state.nextMonth() }
    },
    onPreviousMonth: (() -> Unit)? = remember(state) {
        { state.prevMonth() }
    },
) {
    val colors = LocalCalendarColors.current
    val interFontFamily = LocalBodyFontFamily.current
    val theme = LocalCalendarThemeMode.current
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current

    // Keyed on month only, so the week dates are not rebuilt when state changes under the same
    // month.
    val weekDates = remember(month) { state.buildWeekDates(month) }
    val visibleMonthStart = month.firstDay()
    val visibleMonthEnd = month.lastDay()

    // Keyed on eventsRevision as well as events, so the list is rebuilt whenever the revision
    // changes, even if the events map itself compares equal.
    val visibleMonthEvents = remember(
        state.events,
        state.eventsRevision,
        visibleMonthStart,
        visibleMonthEnd,
        filterState,
    ) {
        val topLevel = state.events.values.flatten()
            .filter { it.intersects(visibleMonthStart, visibleMonthEnd) }
            .filter { it.isVisibleIn(CalendarView.MONTH, filterState) }
        // Date-span events also contribute the events nested inside them.
        val spanInnerEvents = topLevel
            .filter { it.event.kind.isDateSpan }
            .flatMap { it.innerEvents }
            .filter { it.intersects(visibleMonthStart, visibleMonthEnd) }
            .filter { it.isVisibleIn(CalendarView.MONTH, filterState) }
        (topLevel + spanInnerEvents)
            .distinctBy { it.key }
            .oneATimesSeriesADay()
    }

    // How often each series repeating within a day occurs on each date.
    val timesThatDay = remember(
        state.events,
        state.eventsRevision,
        visibleMonthStart,
        visibleMonthEnd,
        filterState,
    ) {
        // Counts come from the full event list rather than visibleMonthEvents, so they reflect
        // every occurrence that oneATimesSeriesADay may later drop. A series occurring three times
        // on one date maps (id, date) to 3. Events nested in date spans are not counted.
        state.events.values.flatten()
            .filter { it.event.repeatsWithinDay && it.intersects(visibleMonthStart, visibleMonthEnd) }
            .filter { it.isVisibleIn(CalendarView.MONTH, filterState) }
            .groupingBy { it.id to it.occurrenceDate }
            .eachCount()
    }

    // Recomputed when the visible events, the filter or the theme mode change.
    val tagFilterColours = remember(visibleMonthEvents, filterState, theme) {
        computeTagFilterColours(visibleMonthEvents, filterState, theme)
    }

    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)
    ) {
        // The BoxWithConstraints scope is passed so the grid can read its constraints, which are
        // already 16dp narrower because of the horizontal padding.
        calendarGridLambda7(
            density,
            weekDates,
            gridHeight,
            interFontFamily,
            visibleMonthEvents,
            timesThatDay,
            visibleMonthStart,
            visibleMonthEnd,
            heightWhenTight,
            textMeasurer,
            onNextMonth,
            onPreviousMonth,
            colors,
            onEventClick,
            filterState,
            tagFilterColours,
            month,
            state,
            onDayClick,
            this,
        )
    }
}
