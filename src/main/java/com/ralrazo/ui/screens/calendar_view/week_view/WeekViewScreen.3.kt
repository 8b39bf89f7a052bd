package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.ralrazo.CalendarState
import com.ralrazo.lightSandColors
import com.ralrazo.localCalendarColors
import com.ralrazo.models.EventTag
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.screens.addSampleEvents
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import org.jetbrains.compose.ui.tooling.preview.Preview

@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun WeekViewMixed_Preview() {
    // The sample events are placed relative to today's date in the system time zone, so they move
    // with the current date.
    val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
    val state = CalendarState().apply { addSampleEvents(today) }
    CompositionLocalProvider(localCalendarColors provides lightSandColors) {
        WeekViewScreen(state = state)
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun WeekViewNestedSessions_Preview() {
    val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
    val state = CalendarState().apply { addNestedSessionsPreviewEvents(today) }
    CompositionLocalProvider(localCalendarColors provides lightSandColors) {
        WeekViewScreen(state = state)
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun WeekViewWithInnerEvents_Preview() {
    val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
    val state = CalendarState().apply { addSampleEvents(today) }
    CompositionLocalProvider(localCalendarColors provides lightSandColors) {
        WeekViewScreen(state = state)
    }
}

// Three all-day events spread over the week.
private fun CalendarState.addAllDayOnlyPreviewEvents(today: LocalDate) {
    val theme = ThemeColourTransformer.Theme.LIGHT
    val work = addTag("Work", Colour(59, 130, 246), theme)
    val personal = addTag("Personal", Colour(34, 197, 94), theme)
    // All-day events still take a start time; midnight is passed here.
    addEvent("preview-allday-1", "Team off-site", LocalTime(0, 0),
        listOf(work), today, preserved = ColourLightDark(work.lightModeColour, work.darkModeColour), isAllDay = true)
    addEvent("preview-allday-2", "Annual leave", LocalTime(0, 0),
        listOf(personal), today.plus(DatePeriod(days = 2)),
        preserved = ColourLightDark(personal.lightModeColour, personal.darkModeColour), isAllDay = true)
    addEvent("preview-allday-3", "Bank Holiday", LocalTime(0, 0),
        listOf(personal), today.plus(DatePeriod(days = 4)),
        preserved = ColourLightDark(personal.lightModeColour, personal.darkModeColour), isAllDay = true)
    // This runs only after every event has been added.
    refreshEventsBlocking()
}

// Four timed events spread over the week.
private fun CalendarState.addTimedOnlyPreviewEvents(today: LocalDate) {
    val theme = ThemeColourTransformer.Theme.LIGHT
    val work = addTag("Work", Colour(59, 130, 246), theme)
    val fitness = addTag("Health", Colour(239, 68, 68), theme)
    val personal = addTag("Personal", Colour(34, 197, 94), theme)

    addEvent("preview-timed-1", "Morning standup", LocalTime(9, 0),
        listOf(work), today, eventDuration = "30m",
        preserved = ColourLightDark(work.lightModeColour, work.darkModeColour))
    addEvent("preview-timed-2", "Gym session", LocalTime(7, 30),
        listOf(fitness), today.plus(DatePeriod(days = 1)), eventDuration = "1h",
        preserved = ColourLightDark(fitness.lightModeColour, fitness.darkModeColour))
    addEvent("preview-timed-3", "Project review", LocalTime(11, 0),
        listOf(work), today.plus(DatePeriod(days = 3)), eventDuration = "2h",
        preserved = ColourLightDark(work.lightModeColour, work.darkModeColour))
    addEvent("preview-timed-4", "Dinner with friends", LocalTime(19, 30),
        listOf(personal), today.plus(DatePeriod(days = 4)), eventDuration = "2h",
        preserved = ColourLightDark(personal.lightModeColour, personal.darkModeColour))
    refreshEventsBlocking()
}

// An eight-hour "Workshop Day" event with six sessions nested inside it.
private fun CalendarState.addNestedSessionsPreviewEvents(today: LocalDate) {
    val theme = ThemeColourTransformer.Theme.LIGHT
    val offsite = addTag("Offsite", Colour(79, 70, 229), theme)
    val work = addTag("Work", Colour(59, 130, 246), theme)
    val personal = addTag("Personal", Colour(34, 197, 94), theme)

    // Adds one session on [today] inside the outer event [outerId].
    fun addSession(
        outerId: String, id: String, title: String, hour: Int, minute: Int, duration: String, tag: EventTag,
    ) {
        addEvent(id, title, LocalTime(hour, minute), listOf(tag), today, eventDuration = duration,
            preserved = ColourLightDark(tag.lightModeColour, tag.darkModeColour), parentId = outerId)
    }

    val outerId = "preview-workshop"
    // The outer event runs from 9:00 to 17:00, and every session falls inside it. The last one,
    // 15:30 plus 30m, ends at 16:00.
    addEvent(outerId, "Workshop Day", LocalTime(9, 0),
        listOf(offsite), today, eventDuration = "8h",
        preserved = ColourLightDark(offsite.lightModeColour, offsite.darkModeColour))
    // The sessions run back to back apart from two gaps, 10:30 to 11:00 and 13:30 to 14:00.
    addSession(outerId, "preview-session-1", "Registration", 9, 0, "30m", offsite)
    addSession(outerId, "preview-session-2", "Keynote: Product Vision", 9, 30, "1h", offsite)
    addSession(outerId, "preview-session-3", "Breakout: Design Systems", 11, 0, "1h30m", work)
    addSession(outerId, "preview-session-4", "Lunch (provided)", 12, 30, "1h", personal)
    addSession(outerId, "preview-session-5", "Panel: Roadmap Q&A", 14, 0, "1h30m", offsite)
    addSession(outerId, "preview-session-6", "Wrap-up & Feedback", 15, 30, "30m", offsite)
    refreshEventsBlocking()
}

// Pinch start: remembers the current hour width and the hour under the focus point.
private fun onWeekPinchStart(
    density: Density,
    latestDateCol: State<Dp>,
    scrollState: ScrollState,
    latestHourWidth: State<Dp>,
    pinchStart: MutableState<PinchStart?>,
    focusPx: Float,
) {
    // Subtracting the date column puts the focus point in hour-grid coordinates, matching the Dp
    // scroll offset it is combined with.
    val focus = with(density) { focusPx.toDp() } - latestDateCol.value
    val scroll = with(density) { scrollState.value.toDp() }
    // The width and anchor hour are frozen here; each later pinch step works from this snapshot
    // rather than from the latest width.
    pinchStart.value = PinchStart(latestHourWidth.value, hourAt(focus, scroll, latestHourWidth.value))
}

// Pinch step: applies the new hour width and keeps the anchor hour under the focus point.
private fun onWeekPinch(
    pinchStart: MutableState<PinchStart?>,
    density: Density,
    state: CalendarState,
    dragScope: CoroutineScope,
    latestDateCol: State<Dp>,
    latestFit: State<Dp>,
    zoomAnchorHour: MutableState<Float?>,
    zoomAnchorX: MutableState<Dp>,
    scrollState: ScrollState,
    scale: Float,
    focusPx: Float,
) {
    // A step that arrives before any pinch start has been recorded does nothing.
    pinchStart.value?.let { start ->
        val focus = with(density) { focusPx.toDp() } - latestDateCol.value
        // The width is capped at PointerZoom.maxHourWidth, and the current fit width is also
        // passed to pinchStep.
        val step = pinchStep(start, scale, focus, latestFit.value, PointerZoom.maxHourWidth)
        // The anchor hour stays the one taken at pinch start, so the same hour remains under the
        // fingers for the whole gesture.
        zoomAnchorHour.value = start.anchorHour
        zoomAnchorX.value = focus
        // The new width is set before the scroll is requested, so the scroll offset computed for
        // that width is applied against it.
        state.weekHourWidth = step.hourWidth
        // scrollTo suspends, so it runs in the drag scope; the Dp offset is rounded to whole
        // pixels.
        dragScope.launch {
            scrollState.scrollTo(with(density) { step.scroll.roundToPx() })
        }
    }
}
