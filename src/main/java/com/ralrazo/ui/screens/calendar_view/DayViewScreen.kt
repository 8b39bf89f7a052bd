package com.ralrazo.ui.screens.calendar_view

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarState
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.models.units.Month
import com.ralrazo.ui.adaptive.isPointerShell
import com.ralrazo.ui.calendar.ClockChange
import com.ralrazo.ui.calendar.LocalClockZone
import com.ralrazo.ui.calendar.LocalScheduledZoneChange
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import kotlinx.datetime.minus
import kotlinx.datetime.atStartOfDayIn
import kotlin.time.Clock

// Height of one hour block.
private val DAY_HOUR_HEIGHT: Dp = 0.dp

// Height of the date header above each day's hour grid.
private val DAY_HEAD_HEIGHT: Dp = 0.dp

@Composable
fun DayViewScreen(state: CalendarState) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val headerFont = LocalHeaderFontFamily.current
    val theme = LocalCalendarThemeMode.current
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val ambientStyle = LocalTextStyle.current

    val today = state.today

    val scope = rememberCoroutineScope()
    val headPx = with(density) { DAY_HEAD_HEIGHT.toPx() }
    val hourHeightPx = with(density) { DAY_HOUR_HEIGHT.toPx() }

    // Clock changes looked up per date, cached for the current zone and scheduled zone change.
    val zone = LocalClockZone.current
    val scheduled = LocalScheduledZoneChange.current
    // Keyed on zone and scheduled change, so a change to either starts a fresh, empty cache and no
    // ClockChange from the old zone is reused.
    val changes = remember(zone, scheduled) { mutableMapOf<LocalDate, ClockChange>() }

    // Full section height (header and timed grid) for a date.
    val sectionPx by rememberUpdatedState(
        remember(state, headPx, changes, scheduled, zone, hourHeightPx) {
            { date: LocalDate -> sectionPxFor(headPx, state, hourHeightPx, changes, scheduled, zone, date) }
        }
    )
    // Header height for a date.
    val headPxOf by rememberUpdatedState(
        remember(state, headPx) { { date: LocalDate -> headPxFor(headPx, state, date) } }
    )
    // Timed-grid height for a date.
    val dayPxOf by rememberUpdatedState(
        remember(changes, scheduled, zone, hourHeightPx) {
            { date: LocalDate -> dayPxFor(hourHeightPx, changes, scheduled, zone, date) }
        }
    )

    // Pixel offset of "now" within today, for the current-time line.
    val nowOffsetPx = remember(zone, today) {
        // Remembered on zone and today only, so the line stays at this instant until one of them
        // changes. Elapsed time since midnight is used, so on a clock-change day it can differ
        // from the wall-clock time. For example, 14:30 gives 870 minutes, which is 14.5 ×
        // hourHeightPx.
        val nowInstant = Clock.System.now()
        val midnight = today.atStartOfDayIn(zone)
        (nowInstant - midnight).inWholeMinutes / 60f * hourHeightPx
    }

    // Captured once, so a later change to selectedDate does not move the window.
    val initialDate = remember { state.selectedDate }
    // Base date of the sliding 3-day window; the middle day starts at the selected date.
    val baseDate = remember { mutableStateOf(initialDate - DatePeriod(days = 1)) }
    // The three window dates — only depend on baseDate, so scrolling doesn't recompute them.
    val dates = remember(baseDate.value) { (0..2).map { baseDate.value + DatePeriod(days = it) } }
    // These are not remembered, so they are recomputed on every recomposition from the current
    // window.
    val heads = dates.map { headPxFor(headPx, state, it) }
    val dayPxs = dates.map { dayPxFor(hourHeightPx, changes, scheduled, zone, it) }
    val tops = dayTops(heads, dayPxs)

    // One continuous scroller across the three day sections.
    val scrollState = rememberScrollState()
    val viewportHeightPx = remember { mutableStateOf(0) }
    val pointer = isPointerShell()
    val resize = remember { mutableStateOf<Any?>(null) }

    // Scroll so about 8:00 AM of the middle day sits near the top on entry.
    LaunchedEffect(Unit) {
        // The timeline gives the minute position of 8:00 (480), which is converted to hours and
        // then to pixels.
        val eightAmOffsetPx = timelineOf(changes, scheduled, zone, dates[1]).startOf(8 * 60) / 60f * hourHeightPx
        // A 90dp margin leaves 8:00 slightly below the top. The result is clamped at 0 so it never
        // scrolls above the first section.
        val target = (sectionPx(dates[0]) + headPxOf(dates[1]) + eightAmOffsetPx - with(density) { 90.dp.toPx() })
            .coerceAtLeast(0f).toInt()
        scrollState.scrollTo(target)
    }

    // Near either end, re-base the window by one day and shift the scroll by that section's
    // height, so the visible content does not move.
    LaunchedEffect(scrollState) {
        // The pair is observed so that the end of a drag or fling, when isScrollInProgress turns
        // false, emits again and triggers the re-base check at the resting offset.
        snapshotFlow { scrollState.value to scrollState.isScrollInProgress }.collect { (offset, scrolling) ->
            if (scrolling) return@collect
            val base = baseDate.value
            val firstPx = sectionPx(base)
            val lastPx = sectionPx(base + DatePeriod(days = 2))
            when {
                // Prepending newBase adds a section above the content, so the offset grows by
                // exactly that section's height. For example, a 2000px section moves offset 300 to
                // 2300.
                offset < firstPx -> {
                    val newBase = base.minus(DatePeriod(days = 1))
                    // baseDate is set before the delta, so the shift lands on the re-based layout.
                    baseDate.value = newBase
                    scrollState.dispatchRawDelta(sectionPx(newBase))
                }
                // Dropping the first section removes firstPx above the viewport, so the offset
                // shrinks by firstPx to keep the same content in view.
                offset > scrollState.maxValue - lastPx -> {
                    baseDate.value = base.plus(DatePeriod(days = 1))
                    scrollState.dispatchRawDelta(-firstPx)
                }
            }
        }
    }

    // Which day is visible near the top of the scroll — sync it to the selected day and month.
    val visibleDate = remember {
        derivedStateOf { visibleDateFor(scrollState, baseDate, headPxOf, dayPxOf) }
    }
    // Keyed on the date value, so state is written only when the visible day changes.
    LaunchedEffect(visibleDate.value) {
        state.selectedDay = visibleDate.value.dayOfMonth
        state.currentMonth = Month(visibleDate.value.monthNumber, visibleDate.value.year)
    }

    // Parent ids (have innerEvents) and child (inner-event) ids, for containment nesting,
    // recomputed only when the events change.
    val events = state.events
    val parentEventIds = remember(events) {
        state.events.values.flatten()
            .filter { it.innerEvents.isNotEmpty() }
            .map { it.id }
            .toSet()
    }
    val allInnerIds = remember(events) {
        state.events.values.flatten()
            .flatMap { it.innerEvents }
            .map { it.id }
            .toSet()
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        DayViewContent(
            state = state,
            pointer = pointer,
            today = today,
            scope = scope,
            scrollState = scrollState,
            sectionPx = sectionPx,
            headPxOf = headPxOf,
            nowOffsetPx = nowOffsetPx,
            density = density,
            colors = colors,
            inter = inter,
            headerFont = headerFont,
            visibleDate = visibleDate,
            baseDate = baseDate,
            viewportHeightPx = viewportHeightPx,
            heads = heads,
            dates = dates,
            tops = tops,
            dayPxs = dayPxs,
            resize = resize,
            hourHeightPx = hourHeightPx,
            changes = changes,
            scheduled = scheduled,
            zone = zone,
            parentEventIds = parentEventIds,
            allInnerIds = allInnerIds,
            textMeasurer = textMeasurer,
            ambientStyle = ambientStyle,
            theme = theme,
        )
    }
}
