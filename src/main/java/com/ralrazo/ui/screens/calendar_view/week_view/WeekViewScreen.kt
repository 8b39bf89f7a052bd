package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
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

@Composable
fun WeekViewScreen(
    state: CalendarState,
) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val headerFont = LocalHeaderFontFamily.current
    val theme = LocalCalendarThemeMode.current
    val density = LocalDensity.current
    // Touch shells page through weeks with the swipeable week strip; a pointer shell has no strip.
    val pointer = isPointerShell()
    val strip = if (pointer) null else rememberWeekStripController(state)
    // What the grid shows: on touch, the swiped strip week; on desktop, the calendar date's week.
    val date = state.selectedDate
    // Recomputed only when selectedDate changes, not when the strip pages.
    val stateMonday = remember(date) { state.mondayOfCurrentWeek() }
    // On touch shells the grid follows the strip's swiped week, so it can differ from the selected
    // date's week until the strip settles elsewhere. Pointer shells always use the selected date's
    // Monday.
    val monday = strip?.shownMonday ?: stateMonday
    val allDates = remember(monday) {
        (0 until 7).map { monday.plus(DatePeriod(days = it)) }
    }
    // The week clock is rebuilt whenever the tracked zone or a scheduled zone change moves.
    val zone = LocalClockZone.current
    val scheduledOffsetChange = LocalScheduledZoneChange.current
    // Keyed on the dates, zone and scheduled change so a zone switch or new transition rebuilds
    // the axis without a week change.
    val weekClock = remember(allDates, zone, scheduledOffsetChange) {
        weekClockFor(allDates, zone, scheduledOffsetChange)
    }
    val axisHours = weekClock.axisHours

    // Ids of every inner event across the loaded events.
    val events = state.events
    val allInnerIds = remember(events) {
        // Keyed on the events map instance, so an in-place mutation of the same map would not
        // refresh these ids. Ids repeated across days collapse in the set.
        state.events.values.flatten().flatMap { it.innerEvents }.map { it.id }.toSet()
    }

    // Drag-to-resize an event's start/end; cleared whenever the shown week changes.
    val resize = remember { mutableStateOf<EventResize?>(null) }
    // Keyed on monday so a half-finished resize never carries into another week's layout.
    LaunchedEffect(monday) { resize.value = null }
    // Measured height of the filter tray handle, seeded with a fallback.
    val filterHandleHeight = remember { mutableStateOf(filterHandleHeightFallback) }
    val expanded = LocalWindowTier.current == WindowTier.Expanded
    // Scroll along the hour axis.
    val horizontalScroll = rememberScrollState()
    val hoursFlingBehavior = ScrollableDefaults.flingBehavior()
    // Scope for the grid's drag gestures.
    val scope = rememberCoroutineScope()
    val verticalScroll = rememberScrollState()
    // Open at the 8-hour mark, using the week's zoomed hour width when one is set.
    val initialScrollPx = remember {
        val hour = state.weekHourWidth?.dp ?: hourWidth
        with(density) { (hour * 8).toPx().toInt() }
    }
    // Runs once per entry into composition, jumping straight to the initial offset without
    // animation.
    LaunchedEffect(Unit) { horizontalScroll.scrollTo(initialScrollPx) }

    // Position of the current instant on the hour axis in the tracked zone.
    val nowHour = remember(weekClock, zone) { nowAxisHour(allDates, weekClock, zone) }
    val todayInWeek = allDates.any { it == state.today }

    // Pointer peek state; a scroll on either axis or through the strip drops the peek.
    val weekPeekTap = remember { mutableStateOf<PeekInfo?>(null) }
    val weekPeek = rememberPointerPeekState()
    // Drag-to-create draft; cleared whenever the shown week changes.
    val createDrag = remember { mutableStateOf<CreateDrag?>(null) }
    // Same rule for drag-to-create: a draft from one week is dropped when the shown Monday
    // changes.
    LaunchedEffect(monday) { createDrag.value = null }
    val quickSave = LocalQuickSaveEvent.current

    // filter keeps only the start of a scroll, so the peek is cleared when scrolling begins, not
    // when it ends.
    LaunchedEffect(horizontalScroll) {
        snapshotFlow { horizontalScroll.isScrollInProgress }
            .filter { it }
            .collect { weekPeek.clearRef(); weekPeekTap.value = null }
    }
    LaunchedEffect(verticalScroll) {
        snapshotFlow { verticalScroll.isScrollInProgress }
            .filter { it }
            .collect { weekPeek.clearVerticalRef(); weekPeekTap.value = null }
    }
    // Touch only: swiping through the week strip also drops the peek.
    LaunchedEffect(strip) {
        // With no strip this emits false, which the filter drops, so the effect is inert on
        // pointer shells.
        snapshotFlow { strip?.list?.isScrollInProgress ?: false }
            .filter { it }
            .collect { weekPeekTap.value = null }
    }
    // Pinch zoom state.
    val zoomedHourWidth = state.weekHourWidth?.dp
    val zoomAnchorHour = remember { mutableStateOf<Float?>(null) }
    val zoomAnchorX = remember { mutableStateOf<Float?>(null) }
    // Hour width at the start of a pinch.
    val pinchStartHourWidth = remember { mutableStateOf<Float?>(null) }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // onResizeEnd reads the resize before nulling it, so the commit uses the values captured
        // at release.
        val zoomedRow: (@Composable () -> Unit) = { WeekRow(
            peekState = weekPeek,
            axisHours = axisHours,
            // A pointer shell peeks on hover.
            peekOnHover = pointer,
            onMonthTap = if (zoomedHourWidth != null) ({ day: LocalDate ->
                state.enterMonth(day, toExpand = day.dayOfMonth, viewChange = true, openWeek = monday)
            }) else ({ _: LocalDate -> }),
            state = state,
            createDrag = createDrag,
            onCreateDragEnd = { createDrag.value = null },
            resize = resize,
            onResizeEnd = {
                val prev = resize.value
                resize.value = null
                if (prev != null) state.resizeEvent(prev.event, prev.edge, prev.target)
            },
            allInnerIds = allInnerIds,
            weekDates = allDates,
            weekClock = weekClock,
            horizontalScroll = horizontalScroll,
            density = density,
            hourWidthOverride = zoomedHourWidth,
            bodyOuterModifier = Modifier.pageHorizontalPan(
                horizontalScroll = horizontalScroll,
                hourWidth = zoomedHourWidth,
                axisMin = Dp(weekClock.axis!!.minHour.toFloat()),
                axisMax = Dp(weekClock.axis!!.maxHour.toFloat()),
                getterK = zoomedHourWidth
            ),
            bodyModifier = Modifier
                .then(if (zoomedHourWidth != null) Modifier.pageHoldAnchorStore(
                    horizontalScroll = horizontalScroll,
                    hourWidth = zoomedHourWidth,
                    target = zoomAnchorHour
                ) else Modifier)
                .then(
                    if (zoomedHourWidth != null) {
                        // Zoomed, snapping uses the zoomed hour width with a fixed frontier width.
                        Modifier.bodyColumnSnap(
                            state,
                            horizontalScroll,
                            zoomedHourWidth,
                            fixedHourWidth = Dp(LocalDensity.current.run {
                                WEEK_COLUMN_FRONTIER.dp.toPx()
                            }),
                            flingBehavior = hoursFlingBehavior
                        )
                    } else {
                        // Unzoomed, one snap column spans 24 frontier widths, i.e. one whole day.
                        val card = Dp(LocalDensity.current.run {
                            (WEEK_COLUMN_FRONTIER * 24).dp.toPx()
                        })
                        // overshootColumns is 1 here, unlike the zoomed branch.
                        Modifier.bodyColumnSnap(
                            state,
                            horizontalScroll,
                            card,
                            flingBehavior = hoursFlingBehavior,
                            overshootColumns = 1
                        )
                    }
                )
                // Drag-pan over scrolling overflow when not zoomed.
                .then(if (weekClock.overflow is DayOverflow.Scroll && zoomedHourWidth == null) {
                    // Only a scrolling overflow at the default width gets the extra drag pan;
                    // zoomed layouts pan through pageHorizontalPan.
                    Modifier.overflowDragPan(horizontalScroll)
                } else Modifier),
            todayInWeek = todayInWeek,
            colors = colors,
            inter = inter,
            headerFont = headerFont,
            filtersHeight = filterHandleHeight,
            verticalScroll = verticalScroll,
            hoursFlingBehavior = hoursFlingBehavior,
            nowHour = nowHour,
            peekTap = weekPeekTap,
            theme = theme,
            // Right-click opens the quick-event dialog unless a drag-to-create is in progress.
            onRightClick = { anchor ->
                if (createDrag.value == null) {
                    // Skipped while a draft exists so a right-click mid-drag does not open a
                    // second creation path.
                    quickSave(anchor)
                }
            },
            modifier = Modifier.matchParentSize()
        ) }
        // Every page renders the same row; which week it shows comes from shownMonday, not from
        // page.
        if (strip != null) WeekPager(
            controller = strip,
            onOpenMonth = { day, mode ->
                state.enterMonth(day, toExpand = day.dayOfMonth, viewChange = true, openWeek = monday, mode = mode)
            },
            // Paging is off while a drag-to-create is in progress.
            swipeEnabled = createDrag.value == null,
            modifier = Modifier.fillMaxSize()
        ) { page ->
            zoomedRow()
        } else zoomedRow()
    }
}
