package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.ralrazo.CalendarColors
import com.ralrazo.CalendarState
import com.ralrazo.ui.adaptive.LocalWindowLandscape
import com.ralrazo.ui.calendar.EventResize
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.components.FilterSheet
import com.ralrazo.ui.screens.calendar_view.PointerCalendarHeader
import com.ralrazo.ui.screens.calendar_view.PointerPeekState
import com.ralrazo.ui.screens.calendar_view.pointerPeekHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.LocalDate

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
    zoomAnchorHourState: MutableState<Float>,
    zoomAnchorXState: MutableState<Float>,
    pinchStartState: MutableState<Float?>,
    peekInfoState: MutableState<AgendaEventInfo?>,
    vertScrollState: ScrollState,
    scrollState: ScrollState,
    hoursFling: FlingBehavior,
    theme: ThemeColourTransformer.Theme,
    quickSave: (CalendarEvent) -> Unit,
    density: Density,
) {
    // maxWidth comes from the enclosing BoxWithConstraints, so this follows the space given to the
    // week view, not the whole window.
    val isWideScreen = maxWidth >= WideScreenWidth
    val landscape = LocalWindowLandscape.current
    // Pointer peeks pause while a drag-create or a resize is in progress.
    SideEffect {
        // Runs after every successful composition, so the paused flag follows the current drag and
        // resize state.
        pointerPeek.paused = createDragOf(createDragState) != null || resizeOf(resizeState) != null
    }
    // The date column is wider on wide screens, which also narrows the hour pane below.
    val dateColWidth = if (isWideScreen) DateColWidthWide else DateColWidth
    // Width of the scrollable hour pane beside the date column.
    val zoomPaneW = maxWidth - dateColWidth
    // Pointer fit: the whole axis fits the pane, clamped to the pointer zoom limits.
    val fitHourWidth = (
        zoomPaneW /
            axisHours
        ).coerceIn(PointerZoom.minHourWidth, PointerZoom.maxHourWidth)
    // Touch fit: the same width without the pointer clamp.
    val touchFit = zoomPaneW / axisHours
    // With a pointer, a stored zoom width is used but never narrower than the fit width, so
    // zooming out stops once the whole axis fits; null means no zoom yet, so the fit width is
    // used.
    val hourWidth = if (pointer) zoomedHourWidth?.coerceAtLeast(fitHourWidth) ?: fitHourWidth else touchHourWidth(state.weekHourWidth, touchFit)
    // The resize in progress is a key, so day layouts are rebuilt on each resize step as well as
    // when events, filters or the hour width change.
    val dayLayouts = remember(state.events, state.eventsRevision, weekDates, allInnerIds, state.tagFilter, hourWidth, weekClock, resizeOf(resizeState)) {
        layoutsFor(state, weekDates, weekClock, allInnerIds, resizeState, hourWidth)
    }
    // Re-runs the zoom anchoring whenever the hour width changes.
    LaunchedEffect(hourWidth) {
        // A new hour width cancels any anchoring still running for the previous width before this
        // one starts.
        zoomAnchorEffect(zoomAnchorHourState, zoomPaneW, scrollState, density, zoomAnchorXState, hourWidth)
    }
    // Latest values for the pinch callbacks, which are remembered only once.
    val latestHourWidth = rememberUpdatedState(hourWidth)
    // Pinch updates get the unclamped touch fit, not the pointer-clamped fit.
    val latestFit = rememberUpdatedState(touchFit)
    val latestDateCol = rememberUpdatedState(dateColWidth)
    // Remembered without keys, so these lambdas keep the values from the first composition. Hour
    // width, fit and date column width are read through the updated-state holders, while density,
    // scroll state and calendar state are captured as first seen.
    val weekPinch = remember {
        WeekPinch(
            { focusX -> pinchStart(density, latestDateCol, scrollState, latestHourWidth, pinchStartState, focusX) },
            { zoom, focusX ->
                pinchUpdate(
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
            { pinchEnd(state, pinchStartState) },
        )
    }
    // For example, an 800 dp pane with 16 axis hours gives 50 dp per hour before the pointer
    // clamp.
    Column(modifier = Modifier.fillMaxSize()) {
        if (pointer) {
            // Desktop/pointer: PointerCalendarHeader, labelled from the week's last date.
            val sun = weekDates.last()
            PointerCalendarHeader(
                state = state,
                rangeLabel = weekRangeText(monday, sun, short = true),
                year = sun.year,
                hasToday = todayInWeek,
                prevDescription = "Previous Week",
                nextDescription = "Next Week",
                onPrev = { state.prevWeek() },
                onNext = { state.nextWeek() },
                showTodayButton = false,
                trailing = {
                    weekViewHeaderTrailing(
                        hourWidth,
                        fitHourWidth,
                        density,
                        scrollState,
                        zoomPaneW,
                        state,
                        zoomAnchorHourState,
                    )
                },
                calendarSwitchRange = weekRangeText(monday, sun),
            )
        } else {
            // Phone/tablet: compact week heading; the strip pages when present.
            WeekHeading(
                monday = monday,
                today = state.today,
                colors = colors,
                inter = inter,
                monoFamily = headerFont,
                onPrev = { if (strip != null) strip.previous() else state.prevWeek() },
                onNext = { if (strip != null) strip.next() else state.nextWeek() },
                onToday = { state.goToToday() },
                isWideScreen = isWideScreen,
                landscape = landscape,
            )
        }
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                // Pointer peek host, pointer only.
                .then(if (pointer) Modifier.pointerPeekHost(pointerPeek) else Modifier),
        ) {
            // Receives the inner constraints, which are the space left under the header rather
            // than the full screen.
            weekViewBoxContent(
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
        // Drawn after the Column, so it sits over the bottom of the week content; the alignment
        // uses the outer box scope.
        FilterSheet(
            tags = state.filterTags,
            activeTagIds = state.tagFilter,
            onToggle = { tagId -> toggleTag(state, tagId) },
            onClear = { state.clearTagFilter() },
            onToggleShowHidden = { state.toggleShowHidden() },
            family = state.partners,
            selfId = state.selectedOwnerId,
            onSelectOwner = { ownerId -> selectOwner(state, ownerId) },
            onHeightChanged = { height -> setFilterHandleHeight(filterHandleHeightState, height) },
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
        )
    }
}
