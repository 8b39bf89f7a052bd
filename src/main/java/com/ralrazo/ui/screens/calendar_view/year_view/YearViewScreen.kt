/*
 * Builds the year view: the current year's event instances are loaded, filtered by tag visibility,
 * then searched after a short settle delay, and the resulting match set and navigation ticket feed
 * both the header's search field and the planner. The header reads and writes
 * state.yearSearchQuery, and rememberYearSearch observes that query, so typing flows through state
 * back into the search. The file also provides a small segmented switch whose pill slides between
 * labels, positioned by a custom Layout from a float that animates between option indices.
 */
package com.ralrazo.ui.screens.calendar_view.year_view

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarState
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.CalendarView
import com.ralrazo.models.EventInstance
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.screens.calendar_view.PointerCalendarHeader
import com.ralrazo.ui.visibility.isVisibleIn
import kotlinx.coroutines.delay
import kotlinx.datetime.LocalDate
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * LaunchedEffect restarts on every query or event-list change, so keystrokes arriving within this
 * window cancel the pending search before it runs.
 */
private const val SearchSettleMillis = 300L
private val SearchFieldWidth = 250.dp
/**
 * Built once at file level and shared by every switch; the second control point's y above 1 gives
 * the overshoot.
 */
private val SmallSwitchThumbSpec: TweenSpec<Float> =
    tween(durationMillis = 320, easing = CubicBezierEasing(0.34f, 1.2f, 0.64f, 1.0f))

@Composable
fun YearViewContent(state: CalendarState) {
    // Taken from the current month, so moving between months of the same year keeps the same load
    // and search inputs.
    val year = state.currentMonth.year
    val rawEvents = rememberYearEvents(state, year)
    // Recomputed only when the loaded list or the tag filter changes; visibility is judged with
    // the month view's rules.
    val visibleEvents = remember(rawEvents, state.tagFilter) {
        rawEvents.filter { event ->
            event.isVisibleIn(CalendarView.MONTH, state.tagFilter)
        }
    }
    // Search runs over the filtered list only, so events hidden by the tag filter never count as
    // matches.
    val search = rememberYearSearch(state, visibleEvents)

    Column(Modifier.fillMaxSize()) {
        // The planner's weight lets the header take its natural height while the planner fills the
        // rest of the column.
        YearHeader(state, year, search)
        YearPlanner(
            state, year, visibleEvents, search,
            modifier = Modifier.weight(1f).fillMaxWidth(),
        )
    }
}

@Composable
private fun rememberYearEvents(state: CalendarState, year: Int): List<EventInstance> {
    // Loading restarts when the year, the events revision or the selected owner changes; the
    // per-key lists returned by loadYear are flattened into one list, tagged with the year they
    // belong to.
    val loaded by produceState<LoadedYear?>(
        null, year, state.eventsRevision, state.selectedOwnerId,
    ) { value = LoadedYear(year, state.loadYear(year).values.flatten()) }
    // Results of a previous year are ignored until the new year has loaded.
    return loaded?.takeIf { it.year == year }?.instances.orEmpty()
}

@Composable
private fun rememberYearSearch(
    state: CalendarState,
    visibleEvents: List<EventInstance>,
): YearSearchState {
    val query = state.yearSearchQuery

    // Null means no search is active (blank query, or the first settle delay has not passed); an
    // empty set means a search ran and found nothing, which the header shows as "No matches".
    var matches by remember { mutableStateOf<Set<Pair<String, LocalDate>>?>(null) }
    // Counts distinct queries rather than search runs, so a consumer keyed on it reacts once per
    // new query and not on every refresh.
    var matchNavigationTicket by remember { mutableIntStateOf(0) }
    var lastNavigatedQuery by remember { mutableStateOf("") }
    // Keyed on the events too, so editing events reruns the current query against the new list.
    LaunchedEffect(query, visibleEvents) {
        // A blank query clears at once without waiting, and resetting lastNavigatedQuery lets the
        // same query typed again later bump the ticket anew.
        if (query.isBlank()) {
            matches = null
            lastNavigatedQuery = ""
            return@LaunchedEffect
        }
        // During this wait the previous query's match set stays in place, so the count can briefly
        // reflect older results.
        delay(SearchSettleMillis)
        // Results are keyed by occurrence, so each matching occurrence of a recurring event counts
        // separately.
        val found = state.eventSearch
            .search(visibleEvents, query, matchFragments = true)
            .map { it.instance.occurrenceKey }.toSet()
        matches = found
        // For example, typing "gym" raises the ticket to 1; an event edit rerunning "gym"
        // refreshes matches but leaves it at 1; clearing and typing "gym" again makes it 2.
        if (query != lastNavigatedQuery) {
            // Bumped only when the query itself changes.
            lastNavigatedQuery = query
            matchNavigationTicket++
        }
    }

    return YearSearchState(query, matches, matchNavigationTicket)
}

/**
 * An id alone cannot tell occurrences of a recurring event apart; pairing it with the occurrence
 * date gives each occurrence its own key.
 */
val EventInstance.occurrenceKey: Pair<String, LocalDate>
    get() = id to occurrenceDate

// --- Header ---------------------------------------------------------------

@Composable
private fun YearHeader(state: CalendarState, year: Int, search: YearSearchState) {
    // The search field sits in the beforeToday slot; whenever search.hits is null the count passed
    // to it is null, which hides the match label.
    PointerCalendarHeader(
        state = state,
        title = year.toString(),
        year = year,
        showingToday = year == state.today.year,
        prevLabel = "Previous Year",
        nextLabel = "Next Year",
        onPrev = { state.prevYear() },
        onNext = { state.nextYear() },
        beforeToday = {
            val query = state.yearSearchQuery
            val count = search.hits?.size
            YearSearchField(query, count) { state.yearSearchQuery = it }
        },
        eyebrow = "",
    )
}

/** Minimal year-view search field. */
@Composable
private fun YearSearchField(
    query: String,
    matchCount: Int?,
    onQueryChange: (String) -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFamily = LocalBodyFontFamily.current
    // Focus is tracked locally only to restyle the border.
    var isFocused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    // Thicker accent border while focused.
    Row(
        modifier = Modifier
            .width(SearchFieldWidth)
            .height(36.dp)
            .clip(shape)
            .background(colors.surface)
            .border(if (isFocused) 1.5.dp else 1.dp,
                if (isFocused) colors.accent else colors.border, shape)
            .padding(start = 11.dp, end = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Search, null,
            Modifier.size(16.dp), tint = colors.muted)
        BasicTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier
                .weight(1f)
                .onFocusChanged { isFocused = it.isFocused }
                .a11yLabel("Search Events"),
            textStyle = TextStyle(color = colors.text, fontSize = 13.5.sp,
                fontFamily = bodyFamily),
            cursorBrush = SolidColor(colors.accent),
            singleLine = true,
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder sits under the inner field in the same Box and shows only
                    // for an empty query, so a whitespace-only query hides it but still shows no
                    // count.
                    if (query.isEmpty()) {
                        Text("Search events", color = colors.faint,
                            fontSize = 13.5.sp, fontFamily = bodyFamily,
                            maxLines = 1)
                    }
                    inner()
                }
            },
        )
        // Match count shows even with no matches; a blank query shows nothing.
        if (query.isNotBlank() && matchCount != null) {
            Text(
                when (matchCount) {
                    0 -> "No matches"
                    1 -> "1 event"
                    else -> "$matchCount events"
                },
                color = colors.muted,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFamily,
                maxLines = 1,
            )
        }
        // Any non-empty query, even whitespace, shows the clear button; clearing sends an empty
        // string through the same callback, so rememberYearSearch drops the matches without the
        // delay.
        if (query.isNotEmpty()) {
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .clip(CircleShape)
                    .clickable { onQueryChange("") }
                    .a11yLabel("Clear Search", Role.Button),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Close, null,
                    Modifier.size(13.dp), tint = colors.muted)
            }
        }
    }
}

// --- Small segmented switch -----------------------------------------------

/** Small segmented switch with a pill that slides between the options. */
@Composable
fun SmallSegmentedSwitch(
    options: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    a11ySuffix: String,
) {
    val colors = LocalCalendarColors.current
    val bodyFamily = LocalBodyFontFamily.current
    val thumbShape = RoundedCornerShape(6.dp)
    val trackShape = RoundedCornerShape(8.dp)
    // Between selections this passes through fractional values, for example 0.5 midway between
    // options 0 and 1, and both the label colours and the pill geometry read it.
    val thumb by animateFloatAsState(
        targetValue = selectedIndex.toFloat(),
        // Slight overshoot as the pill glides between the labels.
        animationSpec = SmallSwitchThumbSpec,
        label = "smallSwitchThumb",
    )
    Layout(
        modifier = Modifier
            .clip(trackShape)
            .background(colors.surface2)
            .border(1.dp, colors.border, trackShape)
            .padding(1.5.dp),
        content = {
            // The sliding pill; measured as the first child.
            Box(
                Modifier
                    .shadow(1.dp, thumbShape)
                    .clip(thumbShape)
                    .background(colors.surface)
            )
            options.forEachIndexed { index, label ->
                val distance = abs(thumb - index).coerceAtMost(1f)
                // With thumb at 0.3, label 0 has distance 0.3 and stays mostly accent, label 1 has
                // 0.7, and label 2 is capped at 1 and fully muted.
                Box(
                    modifier = Modifier
                        .clip(thumbShape)
                        .clickable { onSelect(index) }
                        .a11yLabel("$label $a11ySuffix", Role.Tab,
                            selected = index == selectedIndex)
                        .padding(horizontal = 10.dp, vertical = 2.5.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        label,
                        // Accent under the pill, fading to muted with distance.
                        color = lerp(
                            colors.accent, colors.muted, distance),
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = bodyFamily,
                        letterSpacing = 0.2.sp,
                        maxLines = 1,
                    )
                }
            }
        },
    ) { measurables, constraints ->
        val children = constraints.copy(minWidth = 0, minHeight = 0)
        val gap = 2.dp.roundToPx()
        // The first child is the pill, skipped here because its size is derived from the labels
        // and it is measured afterwards.
        val labelPlaceables = measurables.drop(1).map { it.measure(children) }
        // Label offsets separated by the gap; the pill's position and width
        // are interpolated between adjacent labels by the animated value.
        val offsets = labelPlaceables.runningFold(0) { x, p -> x + p.width + gap }
        // The pill takes the tallest label's height so it covers any label it rests on.
        val height = labelPlaceables.maxOf { it.height }
        // Example: label widths 40 and 60 with a 2px gap give offsets 0, 42 and 104; thumb 0.5
        // gives left 0, right 1 and frac 0.5, so the pill sits at x 21 with width 50.
        val left = thumb.toInt().coerceIn(0, labelPlaceables.lastIndex)
        // At the last index right equals left, so an overshoot past the final option leaves the
        // pill in place.
        val right = (left + 1).coerceAtMost(labelPlaceables.lastIndex)
        // Clamping keeps an overshoot below the first index from moving the pill left of the
        // track.
        val frac = (thumb - left).coerceIn(0f, 1f)
        val thumbX = offsets[left] + (offsets[right] - offsets[left]) * frac
        val thumbWidth = labelPlaceables[left].width +
            (labelPlaceables[right].width - labelPlaceables[left].width) * frac
        // Fixed constraints force the pill to exactly the interpolated size, whatever the parent
        // allows.
        val thumbPlaceable = measurables.first().measure(
            Constraints.fixed(thumbWidth.roundToInt().coerceAtLeast(0), height))

        // The running fold adds a gap after the last label too, so it is subtracted: 104 minus 2
        // is 102, which equals 40 + 2 + 60.
        layout(offsets[labelPlaceables.size] - gap, height) {
            // The pill is placed before the labels so it draws beneath them.
            thumbPlaceable.place(thumbX.roundToInt(), 0)
            labelPlaceables.forEachIndexed { i, p -> p.place(offsets[i], 0) }
        }
    }
}
