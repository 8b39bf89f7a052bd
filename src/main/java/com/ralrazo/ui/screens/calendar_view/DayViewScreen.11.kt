package com.ralrazo.ui.screens.calendar_view

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarState
import com.ralrazo.models.CalendarView
import com.ralrazo.models.EventInstance
import com.ralrazo.ui.calendar.ClockChange
import com.ralrazo.ui.calendar.instancesCovering
import com.ralrazo.ui.visibility.isVisibleIn
import com.ralrazo.ui.visibility.matchesTagFilter
import kotlinx.coroutines.launch
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlin.reflect.KFunction1

/**
 * An empty result gives the day no all-day block, so its height is 0.
 */
private fun allDayOn(
    state: CalendarState,
    date: LocalDate
): List<EventInstance> =
    instancesCovering(state.events, date)
        .filter { it.allDay && isVisibleIn(it, CalendarView.DAY, state.tagFilter) }
        .filter { matchesTagFilter(it, state.tagFilter) }

/** Pixel height of the all-day block above [date]'s grid (0 when it has no all-day
 *  events). */
private fun headPxFor(headPx: Float, state: CalendarState, date: LocalDate): Float =
    if (allDayOn(state, date).isEmpty()) 0f else headPx

/** Total pixel height of [date]'s section: the grid plus its all-day block. */
private fun sectionPxFor(
    headPx: Float,
    state: CalendarState,
    hourHeightPx: Float,
    changes: Map<LocalDate, ClockChange>,
    scheduled: (LocalDate) -> ClockChange,
    zone: TimeZone,
    date: LocalDate,
): Float =
    headPxFor(headPx, state, date) + dayPxFor(hourHeightPx, changes, scheduled, zone, date)

/** Scrolls forward or back by the height of one day's section. */
private fun scrollByOneDay(
    scope: kotlinx.coroutines.CoroutineScope,
    scrollState: ScrollState,
    sectionPx: State<KFunction1<LocalDate, Float>>,
    visibleDate: State<LocalDate>,
    forward: Boolean,
) {
    scope.launch {
        val target = if (forward) {
            // Going forward skips the visible day's own section, which is its grid plus any
            // all-day block.
            scrollState.value + sectionPx.value(visibleDate.value)
        } else {
            // Going back uses the previous day's section height, because that is the section
            // scrolled into view above.
            scrollState.value - sectionPx.value(visibleDate.value.minus(DatePeriod(days = 1)))
        }
        // Clamped at 0 so stepping back from the first section stops at the top. The fraction is
        // truncated.
        scrollState.scrollTo(target.coerceAtLeast(0f).toInt())
    }
}

/** Rebases the list on the day before [today] and scrolls so the current time sits 90dp below the top. */
private fun jumpToToday(
    scope: kotlinx.coroutines.CoroutineScope,
    today: LocalDate,
    nowOffsetPx: Float,
    density: androidx.compose.ui.unit.Density,
    scrollState: ScrollState,
    baseDate: MutableState<LocalDate>,
    sectionPx: State<KFunction1<LocalDate, Float>>,
    headPxOf: State<KFunction1<LocalDate, Float>>,
) {
    scope.launch {
        // Yesterday becomes the first section, so the offset below counts from its top.
        baseDate.value = today.minus(DatePeriod(days = 1))
        // The offset skips yesterday's whole section and today's all-day block, for example 2400 +
        // 0 + 1000 − 180 (90dp at density 2) = 3220.
        val target = (sectionPx.value(today.minus(DatePeriod(days = 1))) +
            headPxOf.value(today) + nowOffsetPx - density.run { 90.dp.toPx() })
            .coerceAtLeast(0f).toInt()
        scrollState.scrollTo(target)
    }
}
