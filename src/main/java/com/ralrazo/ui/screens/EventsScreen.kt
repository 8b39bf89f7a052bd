package com.ralrazo.ui.screens

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarState
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.help.EventsAnnotations
import com.ralrazo.help.HelpButton
import com.ralrazo.help.LocalHelpMode
import com.ralrazo.help.PartKey
import com.ralrazo.help.annotationPart
import com.ralrazo.help.helpTopic
import com.ralrazo.help.pickFocus
import com.ralrazo.models.CalendarView
import com.ralrazo.models.EventInstance
import com.ralrazo.ui.adaptive.LocalWindowTier
import com.ralrazo.ui.adaptive.WindowTier
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.TagFilterState
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.components.FilterSearch
import com.ralrazo.ui.components.FilterSheet
import com.ralrazo.ui.components.keyboardClearance
import com.ralrazo.ui.components.inputs.SegmentedPill
import com.ralrazo.ui.components.inputs.SegmentedPillSize
import com.ralrazo.ui.new_event.EventFormHeader
import com.ralrazo.ui.visibility.isVisibleIn
import com.ralrazo.ui.visibility.matchesTagFilter
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import org.jetbrains.compose.ui.tooling.preview.Preview

@Composable
fun EventsScreen(state: CalendarState) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val listState = rememberLazyListState()
    // 0 is Upcoming and 1 is Past, matching the option order given to SegmentedPill.
    var selectedTab by remember { mutableStateOf(0) }
    val isUpcoming = selectedTab == 0

    val eventsSearch = state.eventsSearch
    val isSearching = eventsSearch.isActive
    val results = eventsSearch.results

    // While searching, show the fetched results; otherwise the windowed feed.
    val events: List<EventInstance> = if (isSearching) {
        (if (isUpcoming) results?.upcoming else results?.past) ?: emptyList()
    } else {
        if (isUpcoming) state.upcomingEvents else state.pastEvents
    }

    // Apply the tag filter. Keyed on the filter state too, so filter changes re-filter.
    val visibleEvents = remember(events, state.tagFilter) {
        // Reruns only when the events list or the tag filter changes, not on every recomposition.
        events.shownOnEvents(state.tagFilter)
    }

    // Matches on the other tab, surfaced as a note while searching so a query that matches
    // nothing here still hints where its results are. Uses the same shownOnEvents() predicate
    // as the main list.
    val elsewhere = remember(results, isUpcoming, state.tagFilter) {
        (if (isUpcoming) results?.past else results?.upcoming).orEmpty().shownOnEvents(state.tagFilter)
    }
    val otherTabLabel = if (isUpcoming) "Past" else "Upcoming"
    val searchNote: (@Composable () -> Unit)? = if (isSearching && elsewhere.isNotEmpty()) {
        {
            SearchElsewhereNote(
                matches = elsewhere,
                otherTab = otherTabLabel,
                onOpen = { selectedTab = 1 - selectedTab },
            )
        }
    } else null

    val label = if (isUpcoming) "Upcoming Events" else "Past Events"
    val emptyMessage = when {
        isSearching -> if (isUpcoming) "No upcoming matches" else "No past matches"
        isUpcoming  -> "No upcoming events"
        else        -> "No past events"
    }

    // While searching, the list is settled once results have arrived; otherwise once the feed
    // reports it.
    val isSettled = if (isSearching) results != null else state.isEventsFeedSettled(isUpcoming)

    // Expanded windows use the agenda layout.
    val agenda = LocalWindowTier.current == WindowTier.Expanded

    // Bottom padding for the list: room for the filter sheet when it's shown and has content.
    val listBottomPadding = when {
        agenda -> 40.dp
        // With no tags and no partners, the sheet has nothing to show, so less room is kept for
        // it.
        state.filterTags.isEmpty() && state.partners.isEmpty() -> 24.dp
        else -> 184.dp
    }

    // Keep the clock ticking on minute boundaries.
    LaunchedEffect(Unit) {
        // LaunchedEffect cancels this loop when the screen leaves composition; delay is where that
        // cancellation lands.
        while (true) {
            state.refreshClock()
            delay(state.timeUntilNextMinute())
        }
    }

    // Switching tab, tag filter or search results resets the scroll to the top.
    LaunchedEffect(isUpcoming, state.tagFilter, results) {
        // This also runs on first composition, so the list always opens at its top.
        listState.scrollToItem(0)
    }

    // Make sure the feed holds its minimum of events; never while searching. The tag filter and
    // counts are keys so a tag toggle re-fires even when the visible count doesn't change.
    LaunchedEffect(isUpcoming, state.tagFilter, events.size, visibleEvents.size, isSearching) {
        // Search results come from a separate fetch, so the windowed feed is left alone while
        // searching.
        if (isSearching) return@LaunchedEffect
        state.ensureEventsFeedMinimum(isUpcoming)
    }

    // Scroll-driven infinite scroll: load more as the list nears its end (not while searching).
    LaunchedEffect(listState, isUpcoming, visibleEvents.size, isSearching) {
        if (isSearching) return@LaunchedEffect
        // Only a change from false to true gets through, so one approach to the end asks for one
        // page. The effect is keyed on the visible count, so after a page lands the collector
        // restarts and fires again if the list is still near its end.
        snapshotFlow { listState.isNearBottom() }
            .distinctUntilChanged()
            .filter { it }
            .collect {
                if (isUpcoming) {
                    state.loadMoreEvents(true)
                } else {
                    state.loadMoreEvents(false)
                }
            }
    }

    // Annotate the phone layout's rows; the agenda layout opts out.
    if (!agenda) EventsAnnotationsOn(listState, visibleEvents)

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize()) {
            if (agenda) {
                AgendaHeader(
                    label,
                    selectedTab,
                    onSelectTab = { selectedTab = it },
                )
            } else {
                Column(
                    Modifier.padding(horizontal = 24.dp).padding(top = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    SegmentedPill(
                        options = listOf("Upcoming", "Past"),
                        selectedIndex = selectedTab,
                        onSelectionChange = { selectedTab = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .helpTopic("events.upcoming-past")
                            .annotationPart("upcoming-past"),
                        size = SegmentedPillSize.Compact,
                    )
                }
                EventsHeadingRow(label)
            }
            // While searching, carry the query so matched words can be highlighted.
            CompositionLocalProvider(
                LocalSearchWords provides if (isSearching) eventsSearch.query else null,
            ) {
            if (visibleEvents.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // An empty list that isn't settled may still be loading, so show progress
                    // instead of a possibly false "No events".
                    if (isSettled) {
                        Column(Modifier.padding(horizontal = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(emptyMessage, color = colors.faint, fontSize = 14.sp, fontFamily = inter)
                            searchNote?.invoke()
                        }
                    } else {
                        CircularProgressIndicator(color = colors.faint, strokeWidth = 2.dp)
                    }
                }
            } else {
                if (agenda) {
                    AgendaEventList(
                        events = visibleEvents,
                        state = state,
                        listState = listState,
                        bottomPadding = listBottomPadding,
                        footer = searchNote,
                    )
                } else {
                    Box(Modifier.fillMaxSize().annotationPart("viewport")) {
                        PhoneAgendaEventList(
                            events = visibleEvents,
                            state = state,
                            listState = listState,
                            bottomPadding = listBottomPadding,
                            footer = searchNote,
                        )
                    }
                }
            }
            } // LocalSearchWords
        }

        // ── Filter sheet ──
        // Floats over the bottom of the list (phone layout only).
        if (!agenda) {
            Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().keyboardClearance()) {
                FilterSheet(
                    tags = state.filterTags,
                    filterState = state.tagFilter,
                    onToggleTag = { state.toggleTagFilter(it) },
                    onClear = { state.clearTagFilter() },
                    onToggleShowHidden = { state.toggleShowHidden() },
                    partners = state.partners,
                    selectedOwnerId = state.selectedOwnerId,
                    onSelectOwner = { state.selectOwner(it) },
                    search = FilterSearch(
                        query = eventsSearch.query,
                        onQueryChange = remember(eventsSearch) { eventsSearch::updateQuery },
                    ),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/** Title row of the phone layout, with the help button at its end. */
@Composable
private fun EventsHeadingRow(title: String) {
    Box(Modifier.padding(start = 24.dp, end = 15.dp, top = 16.dp, bottom = 16.dp)) {
        Box(Modifier.padding(end = 9.dp)) {
            EventFormHeader(title)
        }
        HelpButton(Modifier.align(Alignment.CenterEnd))
    }
}

/**
 * Registers the Events screen's help annotations and, while annotating, scrolls the focused
 * card to the viewport's centre, restoring the previous scroll position once annotating ends.
 */
@Composable
private fun EventsAnnotationsOn(listState: LazyListState, events: List<EventInstance>) {
    // With no help mode provided, nothing is registered and the list is never scrolled for
    // annotation.
    val help = LocalHelpMode.current ?: return
    val annotations = EventsAnnotations.screen
    DisposableEffect(help) {
        help.annotations = annotations
        // Clear only if the annotations are still ours, so annotations registered by another
        // screen since then stay in place.
        onDispose { if (help.annotations == annotations) help.annotations = null }
    }
    // Read the latest events without re-keying the effect on them.
    val currentEvents by rememberUpdatedState(events)
    var returnTo by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    LaunchedEffect(help.annotating) {
        if (!help.annotating) {
            // Annotating has ended: animate back to the saved position, then forget it.
            returnTo?.let { (index, offset) ->
                listState.animateScrollToItem(index, offset)
            }
            returnTo = null
            return@LaunchedEffect
        }
        // Part bounds are read only after this frame has passed.
        withFrameNanos { } // wait a frame so the annotation parts are current
        val parts = help.annotation.parts
        // Without a viewport or a focusable card, the list isn't scrolled and returnTo stays null,
        // so nothing is restored later.
        val viewport = parts.get(PartKey(null, "viewport")) ?: return@LaunchedEffect
        val focused = pickFocus(parts.cards(), viewport) ?: return@LaunchedEffect
        help.annotation.focus = focused.owner
        help.annotation.focusDay =
            currentEvents.firstOrNull { it.key == focused.owner }?.occurrenceDate
        // Saved before the scroll below, so ending annotation returns the list to where the user
        // was.
        returnTo = listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset
        // Positive when the card sits below the centre: a card centred at 900 px in a viewport
        // centred at 500 px scrolls the list down by 400 px.
        listState.animateScrollBy(focused.bounds.center.y - viewport.center.y)
    }
}

/** Events visible on the Events view that also match the tag filter. */
private fun List<EventInstance>.shownOnEvents(tagFilter: TagFilterState) =
    filter { it.isVisibleIn(CalendarView.EVENTS, tagFilter) && it.matchesTagFilter(tagFilter) }

private fun LazyListState.isNearBottom(buffer: Int = 4): Boolean {
    val total = layoutInfo.totalItemsCount
    // An empty list never reports near-bottom, so this trigger never loads more into a list with
    // no rows.
    if (total == 0) return false
    // With the default buffer of 4 and 20 items, this turns true once the last visible index
    // reaches 16. When the list holds fewer than four items, any visible row passes, so a short
    // list counts as near the bottom.
    return layoutInfo.visibleItemsInfo.lastOrNull()?.index?.let { it >= total - buffer } ?: false
}

/**
 * Seeds the state with three fixture tags and a set of all-day, timed and past events
 * around [today], then refreshes the events feed.
 */
fun CalendarState.addSampleEvents(today: LocalDate = this.today) {
    val work = addTag("Work", Colour(59, 130, 246), ThemeColourTransformer.Theme.LIGHT)
    val personal = addTag("Personal", Colour(34, 197, 94), ThemeColourTransformer.Theme.LIGHT)
    val health = addTag("Health", Colour(239, 68, 68), ThemeColourTransformer.Theme.LIGHT)

    // Three all-day events land on the same day as the timed "Project review", so that day shows
    // both kinds.
    addEvent(
        id = "preview-allday-1", title = "Team off-site", time = LocalTime(0, 0),
        tags = listOf(work), date = today + DatePeriod(days = 3),
        eventColour = ColourLightDark(work.lightModeColour, work.darkModeColour), allDay = true,
    )
    addEvent(
        id = "preview-allday-22", title = "Annual leave", time = LocalTime(0, 0),
        tags = listOf(work), date = today + DatePeriod(days = 3),
        eventColour = ColourLightDark(work.lightModeColour, work.darkModeColour), allDay = true,
    )
    addEvent(
        id = "preview-allday-2", title = "Bank Holiday", time = LocalTime(0, 0),
        tags = listOf(personal), date = today + DatePeriod(days = 3),
        eventColour = ColourLightDark(personal.lightModeColour, personal.darkModeColour), allDay = true,
    )

    addEvent(
        id = "preview-1", title = "Morning standup", time = LocalTime(9, 0),
        tags = listOf(work), date = today,
        duration = "30m", eventColour = ColourLightDark(Colour(59, 130, 246), Colour(29, 78, 216)),
    )
    addEvent(
        id = "preview-2", title = "Gym session", time = LocalTime(7, 30),
        tags = listOf(health), date = today,
        duration = "1h", eventColour = ColourLightDark(health.lightModeColour, health.darkModeColour),
    )
    addEvent(
        id = "preview-3", title = "Dentist appointment", time = LocalTime(14, 0),
        tags = listOf(health), date = today + DatePeriod(days = 2),
        duration = "1h", eventColour = ColourLightDark(Colour(220, 38, 38), Colour(153, 27, 27)),
    )
    addEvent(
        id = "preview-4", title = "Project review", time = LocalTime(11, 0),
        tags = listOf(work), date = today + DatePeriod(days = 3),
        duration = "2h", eventColour = ColourLightDark(Colour(37, 99, 235), Colour(29, 78, 216)),
    )
    addEvent(
        id = "preview-5", title = "Dinner with friends", time = LocalTime(19, 30),
        tags = listOf(personal), date = today + DatePeriod(days = 4),
        duration = "2h", eventColour = ColourLightDark(Colour(22, 163, 74), Colour(21, 128, 61)),
    )
    // Two past events so the Past tab has rows to show.
    addEvent(
        id = "preview-past-1", title = "Quarterly planning", time = LocalTime(10, 0),
        tags = listOf(work), date = today - DatePeriod(days = 3),
        duration = "3h", eventColour = ColourLightDark(work.lightModeColour, work.darkModeColour),
    )
    addEvent(
        id = "preview-past-2", title = "Weekend run", time = LocalTime(8, 0),
        tags = listOf(health), date = today - DatePeriod(days = 2),
        duration = "45m", eventColour = ColourLightDark(health.lightModeColour, health.darkModeColour),
        allDay = false,
    )
    // Rebuild the events feed so the seeded events show up at once.
    refreshEventsBlocking()
}

@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun UpcomingEventsScreenWithEvents_Preview() {
    // Seeds around the state's own today, so the preview matches the default clock.
    val state = CalendarState().apply { addSampleEvents() }
    CompositionLocalProvider(
        LocalCalendarColors provides LightSandColors,
    ) {
        EventsScreen(state = state)
    }
}
