/*
 * Renders one calendar week as seven horizontal day rows along a shared hour axis. Touch shells
 * page through weeks with a swipeable strip, while pointer shells get a header with zoom buttons,
 * double-click and drag-to-create, drag-to-resize and hover peeks. WeekViewScreen owns the
 * remembered state: the shown Monday, the week clock, both scroll positions, and the drag, resize,
 * peek and pinch holders. It hands that state to WeekViewBody, which picks the hour width and
 * builds each day's layout. WeekViewBody passes on to WeekViewBoxContent, which sizes rows to the
 * viewport, and then to WeekViewScreenContent, which draws the header and rows. The drag, resize,
 * peek and pinch holders are MutableStates shared by reference through these layers, so a write
 * from any gesture callback recomposes every reader. The remaining functions handle pinch and
 * button zoom, convert row positions to screen points and build preview data.
 */
package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarState
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.ui.adaptive.LocalWindowTier
import com.ralrazo.ui.adaptive.WindowTier
import com.ralrazo.ui.adaptive.isPointerShell
import com.ralrazo.ui.calendar.EventResize
import com.ralrazo.ui.calendar.LocalClockZone
import com.ralrazo.ui.calendar.LocalScheduledZoneChange
import com.ralrazo.ui.screens.calendar_view.rememberPointerPeekState
import kotlinx.coroutines.flow.filter
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import androidx.compose.runtime.CompositionLocalProvider
import com.ralrazo.localCalendarColors
import com.ralrazo.lightSandColors
import com.ralrazo.models.CalendarView
import com.ralrazo.ui.calendar.instancesCovering
import com.ralrazo.ui.calendar.withDrag
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.visibility.isVisibleIn
import com.ralrazo.ui.visibility.matchesTagFilter
import kotlin.time.Clock
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime
import org.jetbrains.compose.ui.tooling.preview.Preview
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import com.ralrazo.models.EventTag
import com.ralrazo.ui.screens.addSampleEvents
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.delay
import androidx.compose.ui.text.font.FontFamily
import com.ralrazo.CalendarColors
import com.ralrazo.ui.adaptive.onMouseDoubleClickInWindow
import com.ralrazo.ui.screens.calendar_view.PointerPeekState
import com.ralrazo.NewEventPrefill
import com.ralrazo.ui.new_event.EventDraft
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.input.pointer.pointerInput
import com.ralrazo.ui.calendar.dragCursorWhile
import com.ralrazo.ui.screens.calendar_view.LocalPointerPeek
import com.ralrazo.ui.screens.calendar_view.PointerZoomControl
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import com.ralrazo.ui.calendar.EventResizeCommit
import com.ralrazo.ui.screens.calendar_view.PointerPeekLayer
import androidx.compose.runtime.rememberUpdatedState
import com.ralrazo.ui.adaptive.LocalWindowLandscape
import com.ralrazo.ui.components.FilterSheet
import com.ralrazo.ui.screens.calendar_view.PointerCalendarHeader
import com.ralrazo.ui.screens.calendar_view.pointerPeekHost
import com.ralrazo.data.CreateEventRequest

@Composable
fun WeekViewScreen(
    state: CalendarState,
) {
    // Theme values and density are read once here and passed down as parameters to the nested
    // composables.
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val headerFont = LocalHeaderFontFamily.current
    val theme = LocalCalendarThemeMode.current
    val density = LocalDensity.current
    // Touch shells page through weeks with the swipeable week strip; a pointer shell has no strip.
    val pointer = isPointerShell()
    // The controller exists only when not a pointer shell, so every strip-specific branch below
    // keys off strip being non-null.
    val strip = if (pointer) null else rememberWeekStripController(state)
    // What the grid shows: on touch, the swiped strip week; on desktop, the calendar date's week.
    val date = state.selectedDate
    // Keyed on selectedDate, so the remembered Monday is recomputed only when the selection moves.
    val stateMonday = remember(date) { state.mondayOfCurrentWeek() }
    // When a strip exists, its shownMonday wins, so on touch the rows follow the strip rather than
    // the selected date.
    val monday = strip?.shownMonday ?: stateMonday
    // Seven consecutive dates from monday; for example, a Monday on the 3rd yields the 3rd through
    // the 9th. The index into this list is the row index used everywhere below, for clock rows,
    // row tops and a drag's dayIndex.
    val allDates = remember(monday) {
        (0 until 7).map { monday.plus(DatePeriod(days = it)) }
    }
    // The week clock is rebuilt whenever the tracked zone or a scheduled zone change moves.
    val zone = LocalClockZone.current
    // A scheduled offset change is a key of the week clock, so a change here rebuilds the per-row
    // timelines.
    val scheduledOffsetChange = LocalScheduledZoneChange.current
    // weekClock supplies the per-row timelines, hour marks, seams and axis length, so the layouts,
    // the now position and the headers all depend on it.
    val weekClock = remember(allDates, zone, scheduledOffsetChange) {
        weekClockFor(allDates, zone, scheduledOffsetChange)
    }
    // Length of the hour axis as the week clock reports it; the scrollable content width below is
    // hourWidth * axisHours.
    val axisHours = weekClock.axisHours

    // Ids of every inner event across the loaded events.
    val events = state.events
    // These ids are filtered out of the standalone events in weekDayLayouts, so an event stored as
    // an inner event is not also drawn as its own block in a day row.
    val allInnerIds = remember(events) {
        state.events.values.flatten().flatMap { it.innerEvents }.map { it.id }.toSet()
    }

    // Drag-to-resize an event's start/end; cleared whenever the shown week changes.
    val resize = remember { mutableStateOf<EventResize?>(null) }
    // A resize refers to a row of the week it started in, so it is dropped as soon as monday
    // changes.
    LaunchedEffect(monday) { resize.value = null }
    // Measured height of the filter tray handle, seeded with a fallback.
    val filterHandleHeight = remember { mutableStateOf(FilterHandleHeightFallback) }
    // In the Expanded tier there is no bottom filter sheet, so its handle height is not subtracted
    // from the grid and the sheet is not drawn.
    val expanded = LocalWindowTier.current == WindowTier.Expanded
    // Scroll along the hour axis.
    val horizontalScroll = rememberScrollState()
    // Used only in strip mode, where weekDragLock receives it together with the hour scroll.
    val hoursFlingBehavior = ScrollableDefaults.flingBehavior()
    // Scope for the grid's drag gestures.
    val scope = rememberCoroutineScope()
    // Vertical scroll is used only in the column layout, where the seven rows can be taller than
    // the viewport.
    val verticalScroll = rememberScrollState()
    // Open at the 8-hour mark, using the week's zoomed hour width when one is set.
    val initialScrollPx = remember {
        val hour = state.weekHourWidth?.dp ?: hourWidth
        // Remembered with no key, so it is computed once on first composition; later zoom changes
        // do not move it. Example: a stored zoom of 60 dp per hour gives 8 * 60 = 480 dp,
        // converted to pixels at the current density.
        with(density) { (hour * 8).toPx().toInt() }
    }
    // Runs once while the screen stays in composition; a week change keeps the current horizontal
    // offset.
    LaunchedEffect(Unit) { horizontalScroll.scrollTo(initialScrollPx) }

    // Position of the current instant on the hour axis in the tracked zone.
    val nowHour = produceState(nowAxisHour(allDates, weekClock, zone), weekClock, zone) {
        while (true) {
            value = nowAxisHour(allDates, weekClock, zone)
            // Sleeps until the next whole minute of epoch time. At 12:00:45.300 the remainder is
            // 45300 ms, so it waits 14700 ms and wakes on the minute boundary.
            delay(60_000L - Clock.System.now().toEpochMilliseconds() % 60_000L)
        }
    }.value
    // Decides whether the time header draws the now marker; false for any week that does not
    // contain today.
    val todayInWeek = allDates.any { it == state.today }

    // Pointer peek state; a scroll on either axis or through the strip drops the peek.
    val weekPeekTap = remember { mutableStateOf<PeekInfo?>(null) }
    val weekPeek = rememberPointerPeekState()
    // Drag-to-create draft; cleared whenever the shown week changes.
    val createDrag = remember { mutableStateOf<CreateDrag?>(null) }
    LaunchedEffect(monday) { createDrag.value = null }
    // Optional saver from a composition local. When it is null, quick-create still builds a draft
    // and clears the drag, but nothing is saved.
    val quickSave = LocalQuickSaveEvent.current

    // filter { it } keeps only changes to true, so the peeks are dismissed once when a scroll
    // starts rather than on every frame of it.
    LaunchedEffect(horizontalScroll) {
        snapshotFlow { horizontalScroll.isScrollInProgress }
            .filter { it }
            .collect { weekPeek.dismiss(); weekPeekTap.value = null }
    }
    LaunchedEffect(verticalScroll) {
        snapshotFlow { verticalScroll.isScrollInProgress }
            .filter { it }
            .collect { weekPeek.dismiss(); weekPeekTap.value = null }
    }
    // Touch only: swiping through the week strip also drops the peek.
    LaunchedEffect(strip) {
        // For a pointer shell strip is null, the flow yields only false, and nothing is ever
        // collected. Only the tap peek is cleared, because the hover peek layer is drawn only for
        // pointer shells, which have no strip.
        snapshotFlow { strip?.list?.isScrollInProgress ?: false }
            .filter { it }
            .collect { weekPeekTap.value = null }
    }
    // Pinch zoom state.
    val zoomedHourWidth = state.weekHourWidth?.dp
    // Hour that should stay at a fixed screen x after a width change. zoomBy and onWeekPinch write
    // it, and zoomAnchorScroll reads it after the new width is laid out.
    val zoomAnchorHour = remember { mutableStateOf<Float?>(null) }
    // Pane x in dp where the anchor hour should sit; only onWeekPinch writes it, so button zoom
    // leaves it unchanged.
    val zoomAnchorX = remember { mutableStateOf<Dp?>(null) }
    // Hour width and anchor hour at the start of a pinch.
    val pinchStart = remember { mutableStateOf<PinchStart?>(null) }

    // BoxWithConstraints gives WeekViewBody the available maxWidth, from which it derives the
    // wide-screen flag and the hour pane width.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        WeekViewBody(
            pointerPeek = weekPeek,
            strip = strip,
            colors = colors,
            inter = inter,
            headerFont = headerFont,
            pointer = pointer,
            state = state,
            createDragState = createDrag,
            resizeState = resize,
            zoomedHourWidth = zoomedHourWidth,
            weekDates = allDates,
            allInnerIds = allInnerIds,
            weekClock = weekClock,
            monday = monday,
            axisHours = axisHours,
            expanded = expanded,
            todayInWeek = todayInWeek,
            filterHandleHeightState = filterHandleHeight,
            dragScope = scope,
            nowHour = nowHour,
            zoomAnchorHourState = zoomAnchorHour,
            zoomAnchorXState = zoomAnchorX,
            pinchStartState = pinchStart,
            peekInfoState = weekPeekTap,
            vertScrollState = verticalScroll,
            scrollState = horizontalScroll,
            hoursFling = hoursFlingBehavior,
            theme = theme,
            quickSave = quickSave,
            density = density,
        )
    }
}

/**
 * Builds one layout per date, pairing dates[i] with clock.rows[i], so clock.rows must have at
 * least as many rows as dates. Events are filtered first and withDrag is applied last, to the
 * remaining list for that date. A row marks moved events only when its seamAt is set.
 */
internal fun weekDayLayouts(
    state: CalendarState,
    dates: List<LocalDate>,
    clock: WeekClock,
    innerEventIds: Set<String>,
    hourWidth: Dp,
    resize: EventResize?,
): List<DayLayout> =
    dates.mapIndexed { i, date ->
        computeDayLayout(
            events = state.events
                .instancesCovering(date)
                .filterNot { it.id in innerEventIds }
                .filter { e -> e.isVisibleIn(CalendarView.WEEK, state.tagFilter) }
                .filter { e ->
                    e.matchesTagFilter(state.tagFilter)
                }.withDrag(resize, date),
            date = date,
            hourWidth = hourWidth,
            timeline = clock.rows[i].timeline,
            axisHours = clock.axisHours,
            markMoved = clock.rows[i].seamAt != null
        )
    }

/** Position of the current time on the week axis, in hours; rows flagged nowByElapsed count the
 *  time elapsed since the start of the day instead of the wall-clock time. */
internal fun nowAxisHour(dates: List<LocalDate>, clock: WeekClock, zone: TimeZone): Float {
    val now = Clock.System.now()
    val ldt = now.toLocalDateTime(zone)
    // Index -1 means today is not in the shown week; then no row is used and the plain wall-clock
    // minute applies.
    val i = dates.indexOf(ldt.date)
    val row = if (i >= 0) clock.rows[i] else null
    val min = when {
        row == null -> ldt.hour * 60 + ldt.minute
        // Elapsed minutes differ from wall time on a day with an offset change. After a one-hour
        // spring-forward, at 10:00 local only 540 minutes have elapsed since the start of the day.
        row.nowByElapsed -> (now - ldt.date.atStartOfDayIn(zone)).inWholeMinutes.toInt()
        else -> row.timeline.startOf(ldt.hour * 60 + ldt.minute)
    }
    // For example, 570 minutes becomes 9.5 on the axis.
    return min / 60f
}

// ═════════════════════════════════════ Preview ═══════════════════════════════════════════════════

@Preview(name = "Week · Small 411x603", widthDp = 411, heightDp = 603, showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun WeekViewFitSmall_Preview() {
    // Today in the system zone; all preview events are placed relative to it, so the previews
    // shift from day to day.
    val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
    val state = CalendarState().apply { addWeekFitPreviewEvents(today) }

    // Overrides the colour local so the preview draws on the light sand palette.
    CompositionLocalProvider(localCalendarColors provides lightSandColors) {
        weekViewFitSmallPreviewContent(state = state)
    }
}

/** Monday to Friday each get a work day; Sunday carries a long personal event with three
 *  one-hour work events inside it. */
private fun CalendarState.addWeekFitPreviewEvents(today: LocalDate) {

    val light = ThemeColourTransformer.Theme.LIGHT
    val workTag = addTag("Work", Colour(180, 83, 9), light)
    val personalTag = addTag("Personal", Colour(34, 197, 94), light)
    // DayOfWeek ordinal is 0 for Monday, so subtracting it lands on this week's Monday. On a
    // Sunday (ordinal 6) it goes back six days.
    val monday = today.minus(DatePeriod(days = today.dayOfWeek.ordinal))
    val sunday = monday.plus(DatePeriod(days = 6))

    // One eight-hour event on each of the five days from Monday, 09:00 to 17:00.
    repeat(5) { i ->
        addEvent(
            id = "preview-fit-work-$i",
            title = "Work",
            time = LocalTime(9, 0),
            tags = listOf(workTag),
            date = monday.plus(DatePeriod(days = i)),
            duration = "8h0m",
            eventColour = ColourLightDark(workTag.lightModeColour, workTag.darkModeColour),
        )
    }
    // Runs from 09:00 to 18:00, so the one-hour events at 13:00, 14:00 and 15:00 fall inside it.
    // They are added as ordinary events, not inner events.
    addEvent(
        id = "preview-fit-sunday-long",
        title = "Family Day Out",
        time = LocalTime(9, 0),
        tags = listOf(personalTag),
        date = sunday,
        duration = "9h0m",
        eventColour = ColourLightDark(personalTag.lightModeColour, personalTag.darkModeColour),
    )

    /** Three consecutive one-hour events inside the long Sunday event. */
    listOf(
        Triple("preview-fit-sunday-before", "Drive Over", 13),
        Triple("preview-fit-sunday-hour", "Call Gran", 14),
        Triple("preview-fit-sunday-after", "Drive Back", 15),
    ).forEach { (id, title, hour) ->
        addEvent(
            id = id,
            title = title,
            time = LocalTime(hour, 0),
            tags = listOf(workTag),
            date = sunday,
            duration = "1h0m",
            eventColour = ColourLightDark(workTag.lightModeColour, workTag.darkModeColour),
        )
    }
    // Called once after all the adds, before the screen reads state.events.
    refreshEventsBlocking()
}

/** Timed-only week on the light sand colours. */
@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun WeekViewTimedOnly_Preview() {
    val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
    val state = CalendarState().apply { addTimedOnlyPreviewEvents(today) }

    CompositionLocalProvider(localCalendarColors provides lightSandColors) {
        weekViewTimedOnlyPreviewContent(state = state)
    }
}

/** All-day-only week on the light sand colours. */
@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun WeekViewAllDayOnly_Preview() {
    val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
    val state = CalendarState().apply { addAllDayOnlyPreviewEvents(today) }

    CompositionLocalProvider(localCalendarColors provides lightSandColors) {
        weekViewAllDayOnlyPreviewContent(state = state)
    }
}

/**
 * Uses the shared sample events and calls WeekViewScreen directly.
 */
@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun WeekViewMixed_Preview() {
    val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
    val state = CalendarState().apply { addSampleEvents(today) }
    CompositionLocalProvider(localCalendarColors provides lightSandColors) {
        WeekViewScreen(state = state)
    }
}

/**
 * Shows one outer event with inner sessions from addNestedSessionsPreviewEvents.
 */
@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun WeekViewNestedSessions_Preview() {
    val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
    val state = CalendarState().apply { addNestedSessionsPreviewEvents(today) }
    CompositionLocalProvider(localCalendarColors provides lightSandColors) {
        WeekViewScreen(state = state)
    }
}

/**
 * Same data as the mixed preview, built with addSampleEvents.
 */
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
    // The events fall on today, today + 2 and today + 4. Later in the week, some of these dates
    // belong to the next week and are not in the week shown.
    addEvent("preview-allday-1", "Team off-site", LocalTime(0, 0),
        listOf(work), today, eventColour = ColourLightDark(work.lightModeColour, work.darkModeColour), allDay = true)
    addEvent("preview-allday-2", "Annual leave", LocalTime(0, 0),
        listOf(personal), today.plus(DatePeriod(days = 2)),
        eventColour = ColourLightDark(personal.lightModeColour, personal.darkModeColour), allDay = true)
    addEvent("preview-allday-3", "Bank Holiday", LocalTime(0, 0),
        listOf(personal), today.plus(DatePeriod(days = 4)),
        eventColour = ColourLightDark(personal.lightModeColour, personal.darkModeColour), allDay = true)
    refreshEventsBlocking()
}

// Four timed events spread over the week.
private fun CalendarState.addTimedOnlyPreviewEvents(today: LocalDate) {
    val theme = ThemeColourTransformer.Theme.LIGHT
    val work = addTag("Work", Colour(59, 130, 246), theme)
    val fitness = addTag("Health", Colour(239, 68, 68), theme)
    val personal = addTag("Personal", Colour(34, 197, 94), theme)

    // Durations are passed as strings in the forms "30m", "1h" and "2h". Dates step forward from
    // today, so later ones may land in the following week.
    addEvent("preview-timed-1", "Morning standup", LocalTime(9, 0),
        listOf(work), today, duration = "30m",
        eventColour = ColourLightDark(work.lightModeColour, work.darkModeColour))
    addEvent("preview-timed-2", "Gym session", LocalTime(7, 30),
        listOf(fitness), today.plus(DatePeriod(days = 1)), duration = "1h",
        eventColour = ColourLightDark(fitness.lightModeColour, fitness.darkModeColour))
    addEvent("preview-timed-3", "Project review", LocalTime(11, 0),
        listOf(work), today.plus(DatePeriod(days = 3)), duration = "2h",
        eventColour = ColourLightDark(work.lightModeColour, work.darkModeColour))
    addEvent("preview-timed-4", "Dinner with friends", LocalTime(19, 30),
        listOf(personal), today.plus(DatePeriod(days = 4)), duration = "2h",
        eventColour = ColourLightDark(personal.lightModeColour, personal.darkModeColour))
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
        // The call passes today as an extra first argument, so it resolves to the CalendarState
        // extension at the end of the document, not to this local function, and does not recurse.
        this.addSession(today, outerId, id, title, hour, minute, duration, tag)
    }

    val outerId = "preview-workshop"
    // Runs from 09:00 to 17:00; the sessions span 09:00 to 16:00 with gaps at 10:30 and 13:30, all
    // inside it.
    addEvent(outerId, "Workshop Day", LocalTime(9, 0),
        listOf(offsite), today, duration = "8h",
        eventColour = ColourLightDark(offsite.lightModeColour, offsite.darkModeColour))
    // Sessions are stored as inner events of outerId, so their ids land in allInnerIds and are
    // kept out of the standalone day rows.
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
    // Converts the focus point to dp and makes it relative to the hour pane by subtracting the
    // date column width.
    val focus = with(density) { focusPx.toDp() } - latestDateCol.value
    val scroll = with(density) { scrollState.value.toDp() }
    // Stores the starting width as raw dp and the hour under the focus, which hourAt derives from
    // pane x, scroll offset and width.
    pinchStart.value = PinchStart(latestHourWidth.value.value, hourAt(focus.value, scroll.value, latestHourWidth.value.value))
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
    zoomAnchorX: MutableState<Dp?>,
    scrollState: ScrollState,
    scale: Float,
    focusPx: Float,
) {
    // Steps arriving before onWeekPinchStart has set a start are ignored.
    pinchStart.value?.let { start ->
        val focus = with(density) { focusPx.toDp() } - latestDateCol.value
        // pinchStep derives the new width from the start width and the gesture scale, given the
        // touch fit and PointerZoom.MaxHourWidth as its limits.
        val step = pinchStep(start, scale, focus.value, latestFit.value.value, PointerZoom.MaxHourWidth.value)
        // The anchor hour from the pinch start stays the same throughout the gesture; only the
        // focus x moves with the fingers.
        zoomAnchorHour.value = start.anchorHour
        zoomAnchorX.value = focus
        // Writing weekHourWidth recomposes with the new width. Unlike setZoomedHourWidth, no save
        // happens on each step.
        state.weekHourWidth = step.hourWidth
        // Scrolling runs in a coroutine on dragScope, so the gesture callback itself does not wait
        // for it.
        dragScope.launch {
            pinchScrollStep(scrollState, density, step)
        }
    }
}

// Lays out one day's row of the week, wiring its pointer, drag-to-create and resize handlers
// only when a pointer device is present.
@Composable
private fun weekRow(
  weekDates: List<LocalDate>,
  i: Int,
  state: CalendarState,
  nowHour: Float,
  weekClock: WeekClock,
  pointer: Boolean,
  density: Density,
  hourWidth: Dp,
  pointerPeek: PointerPeekState,
  rowTopsDp: FloatArray,
  rowHeight: Dp,
  layout: DayLayout,
  colors: CalendarColors,
  inter: FontFamily,
  theme: ThemeColourTransformer.Theme,
  paneW: Dp,
  scrollState: ScrollState,
  vertScrollState: ScrollState,
  dateColWidth: Dp,
  createDragState: MutableState<CreateDrag?>,
  peekInfoState: MutableState<PeekInfo?>,
  resizeState: MutableState<EventResize?>
) {
  val date = weekDates[i]
  val today = state.today
  // Only today's row gets the now line; the other rows pass null.
  val dayNow = if (weekDates[i] == state.today) nowHour else null
  val rowClock = weekClock.rows[i]
  val hourLineAt = weekClock.lineAt
  // Hour marks are looked up per row, since rows can carry different timelines.
  val marks = weekClock.marksFor(i)
  // On touch no modifier is built, so rows there take no double-click or drag-create input.
  val rowModifier: Modifier? = if (!pointer) null else {
                Modifier
                  .onMouseDoubleClickInWindow { offset, onDoubleClick, size -> startNewEventAt(density, i, state, weekDates, hourWidth, weekClock, offset, onDoubleClick, size) }
                  .createDragInput(
                    hourWidth,
                    clockHourAt = { vh -> clockMinuteFraction(i, weekClock, vh) },
                    // A press while a quick card is open only closes the card.
                    onStart = { vh -> if (createDragState.value?.released == true) createDragState.value = null else dismissPeekAndCreateDrag(pointerPeek, i, createDragState, vh) },
                    onMove = { vh -> extendCreateDrag(createDragState, vh) },
                    onEnd = {
                      createDragState.value?.let {
                        // Marks an existing drag as released; if no drag has been set yet, the state
                        // stays null and nothing is created here.
                        createDragState.value = it.copy(released = true)
                      }
                    }
                  )
              }
  // Only the row where the drag started receives it; the other rows get null.
  val rowCreateDrag = createDragState.value?.takeIf { it.dayIndex == i }
  // Resize handles are wired only for pointer shells. onStart also receives the peek and
  // create-drag states, and onMove receives the row tops to map a vertical position.
  val rowResize = if (!pointer) null else {
                  RowResize(
                    onStart = { zone, hour -> resizeZoneChanged(i, peekInfoState, createDragState, weekClock, resizeState, zone, hour) },
                    onMove = { zone, hour, y -> moveResize(resizeState, rowTopsDp, i, weekDates, weekClock, rowHeight.value, zone, hour, y) },
                    onEnd = {
                      resizeState.value?.let { resizeState.value = it.copy(released = true) }
                    }
                  )
              }
  // onEventTap forwards the scroll states, row tops and row height, so eventTapOrPeek can place a
  // peek on screen.
  TransposedDayRow(
    layout,
    date,
    today,
    colors,
    inter,
    theme,
    paneW,
    scrollState,
    density,
    nowHour = dayNow,
    createDragInput = rowModifier,
    createDrag = rowCreateDrag,
    clock = rowClock,
    lineAt = hourLineAt,
    hourMarks = marks,
    rowResize = rowResize,
    onEventTap = { ev, a, b -> eventTapOrPeek(pointer, pointerPeek, state, weekDates, i, layout, createDragState, density, dateColWidth, rowTopsDp, scrollState, vertScrollState, weekClock, rowHeight.value, peekInfoState, ev, a, b) }
  )
}

/**
 * Space the week clock reserves at the top of a row. Row heights subtract it for the event band,
 * and screen points add it below the row top.
 */
internal fun stripSpace(wc: WeekClock, rowHeight: Dp, row: Int): Dp =
    wc.stripSpace(row, rowHeight)

@Composable
private fun quickCreateContent(
    date: LocalDate,
    drag: CreateDrag,
    state: CalendarState,
    theme: ThemeColourTransformer.Theme,
    quickSave: ((EventDraft) -> Unit)?,
    createDragState: MutableState<CreateDrag?>,
) {
    // The card shows the current tag list, while onCreate reads state.tags again each time it
    // runs.
    val tags = state.tags
    // Keyed on the values the lambda captures. createDragState is a MutableState and is read
    // through when the lambda runs.
    val onCreate = remember(date, drag, state, theme, quickSave) {
        { title: String, selectedTags: List<EventTag> ->
            val draft = quickCreateDraft(
                title = title,
                picked = selectedTags,
                date = date,
                drag = drag,
                tags = state.tags,
                theme = theme,
                repository = state.repository,
            )
            // When quickCreateDraft returns null nothing is saved, but the drag is still cleared,
            // so the card closes either way.
            if (draft != null) quickSave?.invoke(draft)
            createDragState.value = null
        }
    }
    // Opens the full new-event flow prefilled with the drag's start, duration and typed title
    // instead of saving directly.
    val onCreateEvent = remember(state, date, drag) {
        { title: String, selectedTags: List<EventTag> ->
            state.startNewEventFromDrag(
                date, NewEventPrefill(drag.startTime, drag.duration, title),
                selectedTags,
            )
            createDragState.value = null
        }
    }
    // Dismissing discards the drag, which also removes the card, since the card is drawn only
    // while a released drag exists.
    val onDismiss = remember { { createDragState.value = null } }
    QuickCreateCard(date, drag, tags, onCreate, onCreateEvent, onDismiss)
}

private fun openPeekDetail(
    state: CalendarState,
    peek: PeekInfo,
) {
    // Passes the peek's tick along with the event and date, so the detail opens for the peeked
    // occurrence.
    state.openEventDetailSmart(peek.event.event, peek.date, peek.event.tick)
}

private fun onToggleIgnored(value: Boolean) {
}

/** Screen position in dp of a point (pane x + intra-row y) after both scrolls. */
internal fun screenPointOf(
    density: Density,
    dateColWidth: Dp,
    rowTopsDp: FloatArray,
    scrollState: ScrollState,
    vertScrollState: ScrollState,
    wc: WeekClock,
    rowHeight: Dp,
    row: Int,
    paneX: Dp,
    inRowY: Dp,
): Pair<Dp, Dp> {
    // Both scroll offsets are converted from pixels to dp at the current density.
    val scrollOffsetDp = with(density) { scrollState.value.toDp() }
    val vertScrollOffsetDp = with(density) { vertScrollState.value.toDp() }
    // Example: a 56 dp date column, pane x 200 dp and a 120 dp horizontal scroll give x = 136 dp.
    val sx = dateColWidth + paneX - scrollOffsetDp
    // rowTopsDp already includes the time header. With a 40 dp header and 80 dp rows, row 2 starts
    // at 40 + 1 + 2 * 81 = 203 dp, before strip space and the in-row y are added.
    val rawY = rowTopsDp[row].dp + stripSpace(wc, rowHeight, row) + inRowY
    return Pair(sx, rawY - vertScrollOffsetDp)
}

// Week body: with a strip controller the week is drawn by the strip; otherwise the days are laid
// out as rows in a vertically scrolling column next to the date column.
@Composable
private fun WeekViewScreenContent(
  strip: WeekStripController?,
  vertScrollState: ScrollState,
  colors: CalendarColors,
  rowHeight: Dp,
  gridSpace: Dp,
  dividers: Dp,
  density: Density,
  scrollState: ScrollState,
  hoursFling: FlingBehavior,
  dragScope: CoroutineScope,
  weekPinch: WeekPinch,
  dateColWidth: Dp,
  hourWidth: Dp,
  axisHours: Float,
  inter: FontFamily,
  todayInWeek: Boolean,
  nowHour: Float,
  timeHeaderHeight: Dp,
  weekClock: WeekClock,
  state: CalendarState,
  allInnerIds: Set<String>,
  paneW: Dp,
  isWideScreen: Boolean,
  peekInfoState: MutableState<PeekInfo?>,
  weekDates: List<LocalDate>,
  dateLayouts: List<DayLayout>,
  pointerPeek: PointerPeekState,
  createDragState: MutableState<CreateDrag?>,
  resizeState: MutableState<EventResize?>,
  sizedLayouts: List<DayLayout>,
  pointer: Boolean,
  rowTopsDp: FloatArray,
  theme: ThemeColourTransformer.Theme,
) {
  // In strip mode, the header sits above the strip, which lays out the day blocks itself and
  // handles paging.
  if (strip != null) {
    Column(Modifier.fillMaxSize()) {
      Row(Modifier.fillMaxWidth()) {
        // Hour header over the hour cells; the spacer covers the date column.
        Spacer(Modifier.width(dateColWidth))
        // The header shares scrollState with the rows, so the hour labels scroll horizontally
        // together with the grid.
        Box(Modifier.weight(1f).horizontalScroll(scrollState)) {
          // Content width is hourWidth * axisHours; for example, 24 hours at 40 dp is 960 dp.
          Box(Modifier.width(hourWidth * axisHours)) {
            // The scroll offset goes in as a lambda, so it is read where the header uses it rather
            // than when this call composes.
            TransposedTimeHeader(colors, inter, if (todayInWeek) nowHour else null, timeHeaderHeight, weekClock) { scrollState.value }
          }
        }
      }
      HorizontalDivider(thickness = 1.dp, color = colors.border)
      // Height of seven rows plus their dividers, and the space left for the strip.
      val panelHeight = (rowHeight + 1.dp) * 7
      // In strip mode dividers is 8 dp, so this is the grid region plus 7 dp.
      val panelSpace = gridSpace + dividers - 1.dp
      // Rebuilt only when the strip, density or either height changes. The pixel values are
      // rounded with roundToPx.
      val measure = remember(strip, density, panelHeight, panelSpace) {
        {
          val panelPx = with(density) { panelHeight.roundToPx() }
          val spacePx = with(density) { panelSpace.roundToPx() }
          strip.measure(panelPx, spacePx)
        }
      }
      // Re-measure the strip on every recomposition.
      SideEffect(measure)
      // Pinches and hour drags on the strip reach the shared scroll and the weekPinch callbacks
      // through weekDragLock.
      WeekStrip(
        strip,
        panelHeight,
        Modifier.fillMaxSize().weekDragLock(scrollState, hoursFling, dragScope, weekPinch),
      ) { date ->
        weekStripBlock(
          state, allInnerIds, rowHeight, paneW, isWideScreen, scrollState, density, strip,
          timeHeaderHeight, dateColWidth, peekInfoState, date,
        )
      }
    }
  } else {
    // In column mode, the date column and the hour pane scroll vertically together in one Row,
    // while only the hour pane scrolls horizontally.
    Row(Modifier.fillMaxWidth().verticalScroll(vertScrollState)) {
      // Uses dateLayouts, which have full row heights, because the date column draws no strip
      // space. Tapping a date opens that day.
      DateColumn(
        weekDates, dateLayouts, state.today, colors, inter,
        { i -> openDayAt(weekDates, state, i) },
        isWideScreen, timeHeaderHeight,
      )
      Box(Modifier.weight(1f).horizontalScroll(scrollState)) {
        // A released drag means the quick-create card is open.
        val drag = createDragState.value
        val cardOpen = drag?.released ?: false
        // pointerInput restarts its block whenever the tap peek, the hover peek's visibility or
        // the card state changes, so tapToDismiss always works with current values.
        Column(
          Modifier.width(hourWidth * axisHours)
            .dragCursorWhile(resizeState.value, true)
            .pointerInput(peekInfoState.value, pointerPeek.shown, cardOpen) {
              tapToDismiss(pointerPeek, cardOpen, peekInfoState, createDragState)
            }
        ) {
          // Column mode draws the time header inside the horizontally scrolled Column, so it moves
          // with the rows directly.
          TransposedTimeHeader(colors, inter, if (todayInWeek) nowHour else null, timeHeaderHeight, weekClock) { scrollState.value }
          HorizontalDivider(thickness = 1.dp, color = colors.border)
          // sizedLayouts is indexed like weekDates and the clock rows. WeekRowStrip draws each
          // row's strip space above its band.
          sizedLayouts.forEachIndexed { i, layout ->
            WeekRowStrip(weekClock, i, rowHeight, hourWidth, paneW) { scrollState.value }
            // The pointer peek is only provided when a pointer is in use.
            CompositionLocalProvider(LocalPointerPeek provides (if (pointer) pointerPeek else null)) {
              // Runs inside the provider, so LocalPointerPeek is null for touch rows.
              weekRow(
                weekDates, i, state, nowHour, weekClock, pointer, density, hourWidth, pointerPeek,
                rowTopsDp, rowHeight, layout, colors, inter, theme, paneW, scrollState, vertScrollState,
                dateColWidth, createDragState, peekInfoState, resizeState,
              )
            }
            // Dividers between the seven day rows, none after the last.
            if (i < 6) {
              HorizontalDivider(thickness = 1.dp, color = colors.border)
            }
          }
        }
      }
    }
  }
}

// Zoom controls shown in the week view header: zoom out, reset to the fitted width, zoom in.
@Composable
private fun zoomControls(
    density: Density,
    scrollState: ScrollState,
    hourWidth: Dp,
    fitHourWidth: Dp,
    zoomPaneW: Dp,
    zoomAnchorHour: MutableState<Float?>,
    state: CalendarState,
) {
    // Zoom out is off at the fitted width, and zoom in is off at PointerZoom.MaxHourWidth.
    val canZoomOut = hourWidth > fitHourWidth
    val canZoomIn = hourWidth < PointerZoom.MaxHourWidth

    // Keyed on everything the closure captures except zoomAnchorHour, a MutableState that is
    // written through.
    val onZoomOut: () -> Unit = remember(hourWidth, density, scrollState, zoomPaneW, state, fitHourWidth) {
        { zoomBy(hourWidth, density, zoomPaneW, fitHourWidth, scrollState, zoomAnchorHour, state, -1) }
    }
    // Resetting clears the user zoom so the timeline falls back to the fitted hour width.
    val onZoomReset: () -> Unit = remember(state) {
        { setZoomedHourWidth(state, null) }
    }
    // Mirrors onZoomOut with direction 1.
    val onZoomIn: () -> Unit = remember(hourWidth, density, scrollState, zoomPaneW, state, fitHourWidth) {
        { zoomBy(hourWidth, density, zoomPaneW, fitHourWidth, scrollState, zoomAnchorHour, state, 1) }
    }

    PointerZoomControl(
        canZoomOut = canZoomOut, canZoomIn = canZoomIn,
        onZoomOut = onZoomOut, onFit = onZoomReset,
        onZoomIn = onZoomIn,
    )
}

/**
 * Steps the pointer zoom by [direction] times [PointerZoom.Step], between the fitted width and
 * [PointerZoom.MaxHourWidth], keeping the hour at the middle of the pane where it is.
 */
private fun zoomBy(
    hourWidth: Dp,
    density: Density,
    zoomPaneW: Dp,
    fitHourWidth: Dp,
    scrollState: ScrollState,
    zoomAnchorHour: MutableState<Float?>,
    state: CalendarState,
    direction: Int,
) {
    // Current scroll in dp, used to find the hour at the pane's centre before the width changes.
    val scroll = with(density) { scrollState.value.toDp() }
    // The anchor is picked up by zoomAnchorScroll once the new width is laid out.
    zoomAnchorHour.value = hourAt((zoomPaneW / 2).value, scroll.value, hourWidth.value)
    // maxOf keeps the upper bound at least the lower one, since coerceIn throws when the minimum
    // exceeds the maximum.
    val next = (hourWidth + PointerZoom.Step * direction)
        .coerceIn(fitHourWidth, maxOf(fitHourWidth, PointerZoom.MaxHourWidth))
    // Each button press both sets and persists the width.
    setZoomedHourWidth(state, next)
}

/** Stores the pointer zoom's hour width; null goes back to the fitted width. */
private fun setZoomedHourWidth(state: CalendarState, hourWidth: Dp?) {
    // Stored as raw dp; a null clears the zoom and is saved the same way.
    state.weekHourWidth = hourWidth?.value
    state.saveWeekHourWidth()
}

@Composable
private fun BoxWithConstraintsScope.WeekViewBoxContent(
    isWideScreen: Boolean, landscape: Boolean, strip: WeekStripController?,
    expanded: Boolean, dayLayouts: List<DayLayout>, weekClock: WeekClock,
    hourWidth: Dp, axisHours: Float, density: Density,
    colors: CalendarColors, inter: FontFamily, pointer: Boolean,
    pointerPeek: PointerPeekState,
    state: CalendarState, filterHandleHeightState: MutableState<Dp>,
    vertScrollState: ScrollState, scrollState: ScrollState, hoursFling: FlingBehavior,
    dragScope: CoroutineScope, weekPinch: WeekPinch,
    todayInWeek: Boolean, nowHour: Float, allInnerIds: Set<String>,
    peekInfoState: MutableState<PeekInfo?>,
    weekDates: List<LocalDate>, createDragState: MutableState<CreateDrag?>,
    resizeState: MutableState<EventResize?>, theme: ThemeColourTransformer.Theme,
    quickSave: ((EventDraft) -> Unit)?,
) {
    // Width of the box below the header, because WeekViewBody places this inside its own
    // BoxWithConstraints.
    val containerW = maxWidth
    // The wide-screen flag selects the wider date column constant.
    val dateColumnWidth = if (isWideScreen) dateColWidthWide else dateColWidth
    // Visible width of the hour pane, which screenPointOf and the quick-create card use for
    // placement.
    val paneW = containerW - dateColumnWidth
    val timeHeaderHeight = timeHeaderHeightFor(landscape)
    val dividerDp: Dp = 1.dp
    // The column draws six 1 dp dividers between seven rows, while the strip's panel height counts
    // seven. With the header divider, the totals are 7 dp and 8 dp.
    val stripDp: Dp = if (strip != null) 7.dp else 6.dp
    val dividers = dividerDp + stripDp

// Grid region height = viewport minus time header, dividers, handle-to-be.
// Each of the 7 day rows gets an equal share, down to a minimum.
    val gridRegion = (maxHeight - timeHeaderHeight) - dividers -
            (if (expanded) 0.dp else filterHandleHeightState.value)
    // Example: a 700 dp box, a 40 dp header, 7 dp of dividers and a 48 dp handle leave 605 dp, so
    // each row gets about 86.4 dp unless the landscape minimum is larger.
    val rowHeight = (gridRegion / 7).coerceAtLeast(minRowHeightFor(landscape))
// Band height per day: the row minus that day's strip space.
    val sizedLayouts = remember(dayLayouts, rowHeight, weekClock) {
        // Band height is the row less that day's strip space, so rows with more strip space get a
        // shorter event band.
        dayLayouts.mapIndexed { wi, layout ->
            layout.copy(rowHeightDp = (rowHeight - stripSpace(weekClock, rowHeight, wi)).value)
        }
    }
// Date-only bands: the full row, no strip.
    val dateLayouts = remember(dayLayouts, rowHeight) {
        dayLayouts.map { it.copy(rowHeightDp = rowHeight.value) }
    }
    // Top of each row inside the scrolling content: the header, one divider, then one row plus one
    // divider for every earlier row. With a 40 dp header and 80 dp rows, row 3 starts at 40 + 1 +
    // 3 * 81 = 284 dp.
    val rowTopsDp = remember(rowHeight, timeHeaderHeight) {
        FloatArray(7) { i -> timeHeaderHeight.value + 1f + i * (rowHeight.value + 1f) }
    }
    // The type scale, hour width and axis hours are provided to every composable drawn under
    // WeekViewScreenContent.
    CompositionLocalProvider(
        LocalWeekTypeScale provides weekTypeScaleFor(rowHeight),
        LocalHourWidth provides hourWidth, LocalWeekAxisHours provides axisHours,
    ) {
    WeekViewScreenContent(strip, vertScrollState, colors, rowHeight, gridRegion, dividers, density, scrollState, hoursFling, dragScope, weekPinch, dateColumnWidth, hourWidth, axisHours, inter, todayInWeek, nowHour, timeHeaderHeight, weekClock, state, allInnerIds, paneW, isWideScreen, peekInfoState, weekDates, dateLayouts, pointerPeek, createDragState, resizeState, sizedLayouts, pointer, rowTopsDp, theme)
    }

    // The strip reports its own count of days below the fold. In column mode, the count is
    // computed from the row tops against the visible bottom edge in content coordinates.
    val daysBelowFold = strip?.daysBelowFold ?: run {
        // The bottom edge is the box height plus the vertical scroll, less the filter handle when
        // the sheet is present.
        val bottomEdge = maxHeight + with(density) { vertScrollState.value.toDp() } -
                if (expanded) 0.dp else filterHandleHeightState.value
        // A 0.5 dp slack keeps a row that ends exactly at the edge from counting as hidden. A row
        // at 284 dp with 80 dp height ends at 364 dp, so it counts when the edge is 360 dp.
        rowTopsDp.count { it + rowHeight.value > bottomEdge.value + 0.5f }
    }
    // Padded by the handle height, so the edge marker sits above the filter sheet.
    HiddenDaysEdge(daysBelowFold, colors, inter,
        modifier = Modifier.align(Alignment.BottomCenter)
            .padding(bottom = if (expanded) 0.dp else filterHandleHeightState.value))

    // The quick-create card appears only after a drag is released, and only on pointer shells.
    val cd = createDragState.value?.takeIf { it.released && pointer }
    cd?.let { drop ->
        val dropLayout = sizedLayouts[drop.dayIndex]
        val dropDate = weekDates[drop.dayIndex]
        val tl = weekClock.rows[drop.dayIndex].timeline
        // Hours become minutes before mapping onto the row's timeline. For example, startHour 9.5
        // and endHour 11 give 570 and 660.
        val (axisStart, axisEnd) = tl.span((drop.startHour * 60).toInt(), (drop.endHour * 60).toInt())
        // Anchor at the middle of the dragged span on the day's axis.
        val (centreX, bodyTopDp) = screenPointOf(density, dateColumnWidth, rowTopsDp,
            scrollState, vertScrollState, weekClock, rowHeight, drop.dayIndex,
            hourWidth * ((axisStart + axisEnd) / 120f),
            dropLayout.bandHeightDp.dp)
        // The card spans the event body: the row height less the band height, measured from the
        // body top.
        val bodyBottomDp = bodyTopDp + (dropLayout.rowHeightDp - dropLayout.bandHeightDp).dp
        // containerW lets the card keep itself within the box width.
        PointerQuickCreate(centreX, bodyTopDp, bodyBottomDp, containerW) {
            quickCreateContent(dropDate, drop, state, theme, quickSave, createDragState)
        }
    }

    // Commits a pending resize, then clears it.
    EventResizeCommit(resizeState.value) { resizeState.value = null }
    // The hover peek layer exists only for pointer shells; its action opens the event detail.
    if (pointer) PointerPeekLayer(pointerPeek, containerW) { openPeekDetail(state, it) }

    // Peek tooltip, shown only outside pointer mode.
    peekInfoState.value?.takeIf { !pointer }?.let { peek ->
        PointerPeek(peek, containerW,
            { onToggleIgnored(it) },
            {
                // Opens the detail for the peeked occurrence, then clears the tap peek.
                state.openEventDetailSmart(peek.event.event, peek.date, peek.event.tick)
                peekInfoState.value = null
            },
            { peekInfoState.value = null })
    }

}

// The body drawn inside the week view's BoxWithConstraints scope. It derives widths and the
// pinch-zoom state, then lays out the week heading, the day columns and the filter sheet.
@Composable
private fun BoxWithConstraintsScope.WeekViewBody(
    pointerPeek: PointerPeekState,
    strip: WeekStripController?,
    colors: CalendarColors,
    inter: FontFamily,
    headerFont: FontFamily,
    pointer: Boolean,
    state: CalendarState,
    createDragState: MutableState<CreateDrag?>,
    resizeState: MutableState<EventResize?>,
    zoomedHourWidth: Dp?,
    weekDates: List<LocalDate>,
    allInnerIds: Set<String>,
    weekClock: WeekClock,
    monday: LocalDate,
    axisHours: Float,
    expanded: Boolean,
    todayInWeek: Boolean,
    filterHandleHeightState: MutableState<Dp>,
    dragScope: CoroutineScope,
    nowHour: Float,
    zoomAnchorHourState: MutableState<Float?>,
    zoomAnchorXState: MutableState<Dp?>,
    pinchStartState: MutableState<PinchStart?>,
    peekInfoState: MutableState<PeekInfo?>,
    vertScrollState: ScrollState,
    scrollState: ScrollState,
    hoursFling: FlingBehavior,
    theme: ThemeColourTransformer.Theme,
    quickSave: ((EventDraft) -> Unit)?,
    density: Density,
) {
    // Wide screen switches to the wider date column and full month names in the heading.
    val isWideScreen = maxWidth >= WideScreenWidth
    val landscape = LocalWindowLandscape.current
    // Pointer peeks pause while a drag-create or a resize is in progress.
    SideEffect {
        // Written in a SideEffect, so the flag is updated after each committed composition rather
        // than during one.
        pointerPeek.paused = createDragState.value != null || resizeState.value != null
    }
    // Chosen the same way as dateColumnWidth in WeekViewBoxContent, and used for the zoom pane
    // width and the pinch focus offset.
    val dateColWidth = if (isWideScreen) DateColWidthWide else DateColWidth
    // Width of the scrollable hour pane beside the date column.
    val zoomPaneW = maxWidth - dateColWidth
    // Pointer fit: the whole axis fits the pane, clamped to the pointer zoom limits.
    val fitHourWidth = (
        zoomPaneW /
            axisHours
        ).coerceIn(PointerZoom.MinHourWidth, PointerZoom.MaxHourWidth)
    // Touch fit: the same width without the pointer clamp.
    val touchFit = zoomPaneW / axisHours
    // Pointer: the stored zoom, never narrower than the fit, or the fit when no zoom is stored.
    // Touch: touchHourWidth combines the stored width with touchFit. Example: a 960 dp pane and 24
    // axis hours give a fit of 40 dp, so a stored 30 dp becomes 40 dp.
    val hourWidth = if (pointer) zoomedHourWidth?.coerceAtLeast(fitHourWidth) ?: fitHourWidth else touchHourWidth(state.weekHourWidth, touchFit)
    // eventsRevision is also a key, so changes that bump it recompute the layouts.
    // resizeState.value is a key as well, so a live resize re-lays out the rows.
    val dayLayouts = remember(state.events, state.eventsRevision, weekDates, allInnerIds, state.tagFilter, hourWidth, weekClock, resizeState.value) {
        weekDayLayouts(state, weekDates, weekClock, allInnerIds, hourWidth, resizeState.value)
    }
    // Re-runs the zoom anchoring whenever the hour width changes.
    LaunchedEffect(hourWidth) {
        // zoomPaneW and the anchor holders are read when the effect launches; the effect restarts
        // only when the width changes.
        zoomAnchorScroll(zoomAnchorHourState, zoomPaneW.value, scrollState, density, zoomAnchorXState, hourWidth.value)
    }
    // Latest values for the pinch callbacks, which are remembered only once.
    val latestHourWidth = rememberUpdatedState(hourWidth)
    val latestFit = rememberUpdatedState(touchFit)
    val latestDateCol = rememberUpdatedState(dateColWidth)
    // Remembered once, capturing density, state, scrollState and the holders from the first
    // composition. Values that change reach the callbacks through the rememberUpdatedState
    // holders.
    val weekPinch = remember {
        WeekPinch(
            { focusX -> onWeekPinchStart(density, latestDateCol, scrollState, latestHourWidth, pinchStartState, focusX) },
            { zoom, focusX ->
                onWeekPinch(
                    pinchStartState,
                    density,
                    state,
                    dragScope,
                    latestDateCol,
                    latestFit,
                    zoomAnchorHourState,
                    zoomAnchorXState,
                    scrollState,
                    zoom,
                    focusX,
                )
            },
            { clearPinchAndSaveWidth(state, pinchStartState) },
        )
    }
    Column(modifier = Modifier.fillMaxSize()) {
        if (pointer) {
            // Desktop/pointer: PointerCalendarHeader, labelled from the week's last date.
            val sun = weekDates.last()
            // Both titles span Monday to the week's last date; the long one uses full month names.
            PointerCalendarHeader(
                state = state,
                title = weekRangeText(monday, sun, useFullMonthNames = true),
                year = sun.year,
                showingToday = todayInWeek,
                prevLabel = "Previous Week",
                nextLabel = "Next Week",
                onPrev = { state.prevWeek() },
                onNext = { state.nextWeek() },
                beforeToday = {
                    zoomControls(
                        density,
                        scrollState,
                        hourWidth,
                        fitHourWidth,
                        zoomPaneW,
                        zoomAnchorHourState,
                        state,
                    )
                },
                shortTitle = weekRangeText(monday, sun),
            )
        } else {
            // Phone/tablet: compact week heading; the strip pages when present.
            WeekHeading(
                monday = monday,
                today = state.today,
                colors = colors,
                inter = inter,
                headerFont = headerFont,
                onPrev = { if (strip != null) strip.previous() else state.prevWeek() },
                onNext = { if (strip != null) strip.next() else state.nextWeek() },
                onTodayTap = { state.goToToday() },
                useFullMonthNames = isWideScreen,
                inlineYear = landscape,
            )
        }
        // The inner BoxWithConstraints measures only the space under the heading, so row sizing
        // there excludes the header.
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                // Pointer peek host, pointer only.
                .then(if (pointer) Modifier.pointerPeekHost(pointerPeek) else Modifier),
        ) {
            // Sizes the rows to the space under the heading, then draws the grid and its overlays.
            WeekViewBoxContent(
                isWideScreen,
                landscape,
                strip,
                expanded,
                dayLayouts,
                weekClock,
                hourWidth,
                axisHours,
                density,
                colors,
                inter,
                pointer,
                pointerPeek,
                state,
                filterHandleHeightState,
                vertScrollState,
                scrollState,
                hoursFling,
                dragScope,
                weekPinch,
                todayInWeek,
                nowHour,
                allInnerIds,
                peekInfoState,
                weekDates,
                createDragState,
                resizeState,
                theme,
                quickSave,
            )
        }
    }
    // The bottom filter sheet is shown only when the view isn't expanded.
    if (!expanded) {
        // Drawn after the Column, so it overlays the bottom of the grid. Its reported handle
        // height feeds the row sizing in WeekViewBoxContent.
        FilterSheet(
            tags = state.filterTags,
            filterState = state.tagFilter,
            onToggleTag = { tagId -> state.toggleTagFilter(tagId) },
            onClear = { state.clearTagFilter() },
            onToggleShowHidden = { state.toggleShowHidden() },
            partners = state.partners,
            selectedOwnerId = state.selectedOwnerId,
            onSelectOwner = { ownerId -> state.selectOwner(ownerId) },
            onHandleHeightChanged = { height -> filterHandleHeightState.value = height },
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
        )
    }
}

// Preview content wrappers and a helper that adds nested session events for the
// nested-sessions preview. All wrappers render:
//   fun WeekViewScreen(state: CalendarState)

//region Previews

@Composable
private fun weekViewFitSmallPreviewContent(state: CalendarState) {
    // Each wrapper only renders WeekViewScreen with the state it is given.
    WeekViewScreen(state)
}

@Composable
private fun weekViewTimedOnlyPreviewContent(state: CalendarState) {
    WeekViewScreen(state)
}

@Composable
private fun weekViewAllDayOnlyPreviewContent(state: CalendarState) {
    WeekViewScreen(state)
}

@Composable
private fun weekViewMixedPreviewContent(state: CalendarState) {
    WeekViewScreen(state)
}

@Composable
private fun weekViewNestedSessionsPreviewContent(state: CalendarState) {
    WeekViewScreen(state)
}

@Composable
private fun weekViewWithInnerEventsPreviewContent(state: CalendarState) {
    WeekViewScreen(state)
}

//endregion

//region Previews Helpers

private fun CalendarState.addSession(
    today: LocalDate,
    outerId: String,
    id: String,
    title: String,
    hour: Int,
    minute: Int,
    duration: String,
    tag: EventTag
) {
    // Adds the request as an inner event of outerId, coloured from the tag's light and dark
    // colours. Hour and minute form the start; for example, 9 and 30 give 09:30.
    addEventAsInnerEvent(
        CreateEventRequest(
            id = id,
            title = title,
            time = LocalTime(hour, minute),
            tags = listOf(tag),
            date = today,
            duration = duration,
            eventColour = ColourLightDark(tag.lightModeColour, tag.darkModeColour)
        ),
        outerId
    )
}

//endregion
