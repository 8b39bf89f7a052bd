package com.ralrazo.navigation

import com.ralrazo.CalendarState
import com.ralrazo.CalendarViewMode
import com.ralrazo.InnerEventDetail
import com.ralrazo.OpenOccurrence
import com.ralrazo.Tab
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventSeries
import com.ralrazo.models.isGroupBase
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.daysUntil
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlin.math.abs

/** How many days on either side of the linked date to search for a drifted occurrence. */
private const val NEAREST_WINDOW_DAYS = 92

/**
 * The route for the current state. Pure; does no I/O.
 *
 * Derived from identity and calendar fields; an event's title only feeds the readable slug.
 *
 * Open forms are routed as a form over the screen underneath.
 */
internal fun CalendarState.currentRoute(): AppRoute = when (currentTab) {
    Tab.Calendar -> calendarRoute(this)
    Tab.Events -> AppRoute.Events
    Tab.EventDetail -> selectedOccurrence
        ?.let { (event, at) -> occurrenceRoute(this, event, at.date, at.time) }
        ?: calendarRoute(this)
    Tab.InnerEventDetail -> selectedInnerEventDetail
        ?.let { occurrenceRoute(this, it.inner.event, it.inner.occurrenceDate) }
        ?: calendarRoute(this)
    Tab.EventGroupDetail -> groupRoute(this) ?: AppRoute.Events
    // A rota sits as a form over its group, or over the events list when no group is selected.
    Tab.RotaDetail -> AppRoute.Form(groupRoute(this) ?: AppRoute.Events, AppRoute.FormKind.Rota)
    Tab.NewEvent -> AppRoute.Form(
        routeUnderForm(this),
        if (editingEvent != null) AppRoute.FormKind.Edit else AppRoute.FormKind.New,
    )
    Tab.NewEventGroup -> AppRoute.Form(routeUnderForm(this), AppRoute.FormKind.NewGroup)
    // The setup wizard routes to home.
    Tab.SetupWizard -> AppRoute.Home
    else -> if (AppRoutes.isNamedPage(currentTab)) AppRoute.Page(currentTab)
    else calendarRoute(this)
}.let { route ->
    // The Tags picker adopting a new child is a modal over a new-event form, so wrap the route in
    // one unless it already is a form.
    if (showTagPickerForNewEvent && route !is AppRoute.Form) {
        AppRoute.Form(route, AppRoute.FormKind.New)
    } else {
        route
    }
}

/**
 * Restore [route] against the data in this state. Asynchronous because an occurrence route may need a
 * lookup to reunite the link with live data.
 */
internal suspend fun CalendarState.openRoute(route: AppRoute): RouteOutcome {
    // Close anything left open before navigating.
    leaveOpenScreens(this)
    return when (route) {
        AppRoute.Home -> {
            showCalendar(this, CalendarViewMode.Month, today)
            RouteOutcome.Opened
        }
        is AppRoute.Calendar -> {
            showCalendar(this, route.mode, route.date)
            RouteOutcome.Opened
        }
        AppRoute.Events -> {
            currentTab = Tab.Events
            RouteOutcome.Opened
        }
        is AppRoute.Page -> {
            currentTab = route.tab
            RouteOutcome.Opened
        }
        // A form is restored as the screen beneath it, not re-opened.
        is AppRoute.Form -> openRoute(route.under)
        is AppRoute.Occurrence -> openOccurrence(this, route)
        is AppRoute.Group -> {
            val candidates = linkableEvents(this).filter { it.event.isGroupBase }
            // No date is involved, so several same-titled groups resolve to the lowest id.
            val group = resolveLink(route.event, candidates, occurringIds = emptySet())
            if (group == null) {
                // A missing group falls back to the current month.
                showCalendar(this, CalendarViewMode.Month, today)
                RouteOutcome.EventMissing
            } else {
                openEventGroupById(group.event.id)
                RouteOutcome.Opened
            }
        }
    }
}

private suspend fun openOccurrence(state: CalendarState, route: AppRoute.Occurrence): RouteOutcome {
    // A link is only a guide, so it is reunited with live data here — see [resolveLink].
    val onTheDay = state.repository.getEvents(route.date, route.date)[route.date].orEmpty()
    // Inner events drawn that day count as occurring, so a link to an inner event keeps its date.
    val occurringIds = onTheDay
        .flatMap { listOf(it.event.id) + it.innerEvents.map { drawn -> drawn.event.id } }
        .toSet()

    val found = resolveLink(route.event, linkableEvents(state), occurringIds)
    // Frame the event's day either way, so a missing event still leaves that day on screen.
    state.showDate(route.date)
    if (found == null) {
        showCalendar(state, CalendarViewMode.Day, route.date)
        return RouteOutcome.EventMissing
    }
    val event = found.event
    val host = found.host

    // A group base reached through an occurrence link opens the group and ignores date and tick.
    if (event.isGroupBase) {
        state.openEventGroupById(event.id)
        return RouteOutcome.Opened
    }
    if (host != null) {
        // The drawn instance is preferred because it carries that day's occurrence data. Otherwise
        // one is built on the link's date.
        val drawn = onTheDay.firstOrNull { it.event.id == host.id }
            ?.innerEvents?.firstOrNull { it.event.id == event.id }
        val inner = drawn ?: EventInstance(event, route.date)
        state.openInnerEventDetail(inner, outer = host)
        return RouteOutcome.Opened
    }

    // Recurrence moves, so honour the date only if it still lands; an event that has drifted is
    // found where it occurs nearest to that date.
    val date = if (event.id in occurringIds) route.date else nearestOccurrence(state, event, route.date)
    // The tick belongs to the link's day only.
    val tick = route.tick?.takeIf { date == route.date }
    // An event in a group opens as a shift on its own, not as a plain detail.
    if (state.groupBaseOf(event) != null) {
        state.openShiftItself(event, date, tick)
    } else {
        state.openEventDetail(event, date, tick)
    }
    return RouteOutcome.Opened
}

/**
 * Every event a route could point at — top-level, variant and inner alike — each paired with the
 * event hosting it, if any.
 */
private fun linkableEvents(state: CalendarState): List<LinkableEvent> {
    val seen = HashSet<String>()
    val out = ArrayList<LinkableEvent>()
    fun visit(event: EventSeries, host: EventSeries?) {
        // The first path to reach an event fixes its host. Later visits, from another parent or
        // through a cycle, are ignored.
        if (!seen.add(event.id)) return
        out += LinkableEvent(event, host)
        // Variants share their parent's host, not the parent itself.
        event.variantEvents.forEach { visit(it, host) }
        event.innerEvents.forEach { visit(it, event) }
    }
    // Top-level events take their outerEvent as host, so a raw event listed at top level still
    // resolves as inner.
    state.repository.getAllRawEvents().forEach { visit(it, it.outerEvent) }
    return out
}

/**
 * Resolves [link] against [events] on live data.
 *
 * The token decides outright whenever it matches exactly one event. Otherwise the title slug narrows
 * the token matches (or all events, if the token matched none); when the slug matches nothing, the
 * token matches are kept. Events are ordered by id, so the pick is the same for everyone.
 *
 * [occurringIds] lets an occurrence prefer the one this date actually shows, since several series
 * can share a title.
 */
fun resolveLink(
    link: EventLink,
    events: List<LinkableEvent>,
    occurringIds: Set<String>,
): LinkableEvent? {
    // Sorting by id makes every firstOrNull pick below independent of repository order, so two
    // devices resolve the same link to the same event.
    val ordered = events.sortedBy { it.event.id }
    // A stored token wins; otherwise use the slug when it looks like a token.
    val token = link.token ?: link.titleSlug.takeIf { EventLink.looksLikeToken(it) }
    val byToken = token?.let { wanted -> ordered.filter { EventLink.token(it.event.id) == wanted } }.orEmpty()
    // Zero or several token matches fall through to the slug. Several can match because tokens are
    // derived from ids and need not be unique.
    if (byToken.size == 1) return byToken.single()

    // A blank slug or the generic "event" counts as no title. Then byTitle falls back to byToken,
    // and with no token matches the result is null.
    val title = link.titleSlug.takeIf { it.isNotBlank() && it != "event" }
    val pool = byToken.ifEmpty { ordered }
    // For example, three events titled "standup" with no token match: the one occurring on the
    // date wins, else the lowest id.
    val byTitle = pool.filter { title != null && EventLink.titleSlug(it.event.title) == title }
        .ifEmpty { byToken }
    return byTitle.firstOrNull { it.event.id in occurringIds } ?: byTitle.firstOrNull()
}

/**
 * The nearest date within [NEAREST_WINDOW_DAYS] of [date] on which [event] occurs, or [date] itself
 * if it does not occur anywhere nearby.
 */
private suspend fun nearestOccurrence(
    state: CalendarState,
    event: EventSeries,
    date: LocalDate,
): LocalDate {
    val window = state.repository.getEvents(
        date.minus(DatePeriod(days = NEAREST_WINDOW_DAYS)),
        date.plus(DatePeriod(days = NEAREST_WINDOW_DAYS)),
    )
    // This covers NEAREST_WINDOW_DAYS on each side. On equal distance before and after, the key
    // that comes first in the map's iteration order wins.
    return window.filterValues { day -> day.any { it.event.id == event.id } }
        .keys.minByOrNull { abs(date.daysUntil(it)) }
        ?: date
}

/** An occurrence route, opened on [date] at [tick] — which only means anything for that same day. */
private fun occurrenceRoute(
    state: CalendarState,
    event: EventSeries,
    date: LocalDate,
    tick: LocalTime? = null,
): AppRoute.Occurrence = AppRoute.Occurrence(
    date = date,
    event = EventLink.of(event.id, event.title),
    tick = tick,
)

private fun groupRoute(state: CalendarState): AppRoute? = state.selectedEventGroup
    ?.let { AppRoute.Group(EventLink.of(it.id, it.title)) }

private fun calendarRoute(state: CalendarState): AppRoute = when (state.calendarViewMode) {
    // A month is addressed by its first day.
    CalendarViewMode.Month -> AppRoute.Calendar(CalendarViewMode.Month, state.currentMonth.firstDay())
    CalendarViewMode.Week -> AppRoute.Calendar(CalendarViewMode.Week, state.mondayOfCurrentWeek())
    CalendarViewMode.Day -> AppRoute.Calendar(CalendarViewMode.Day, state.selectedDate)
    CalendarViewMode.Year ->
        AppRoute.Calendar(CalendarViewMode.Year, LocalDate(state.currentMonth.year, 1, 1))
}

/**
 * The screen beneath an open form — an occurrence detail, or an event group, else the events list
 * or the calendar, depending on the return tab.
 */
private fun routeUnderForm(state: CalendarState): AppRoute {
    state.selectedInnerEventDetail?.let {
        // An open inner detail takes precedence over the selected occurrence.
        return occurrenceRoute(state, it.inner.event, it.inner.occurrenceDate)
    }
    state.selectedOccurrence?.let { (event, at) ->
        return occurrenceRoute(state, event, at.date, at.time)
    }
    return groupRoute(state)
        ?: if (state.returnTab == Tab.Events) AppRoute.Events else calendarRoute(state)
}

/**
 * Frames [date] in [mode] and raises the calendar, but only moves the month or year view when the
 * frame asks for a different month or year than the one already shown.
 */
private fun showCalendar(state: CalendarState, mode: CalendarViewMode, date: LocalDate) {
    state.calendarViewMode = mode
    val alreadyThere = when (mode) {
        // Only a first-of-month date counts as already there. Home passes today, so on any other
        // day showDate still runs.
        CalendarViewMode.Month -> state.currentMonth.firstDay() == date
        // The year view compares only the year, so any date in the shown year leaves it in place.
        CalendarViewMode.Year -> state.currentMonth.year == date.year
        else -> false
    }
    if (!alreadyThere) state.showDate(date)
    state.currentTab = Tab.Calendar
}

/**
 * Cancels open screens and forms and clears the selected details, using the cancel paths on
 * [CalendarState].
 */
private fun leaveOpenScreens(state: CalendarState) {
    // These cancel paths depend on the tab as it was, so they must run before openRoute changes
    // currentTab.
    when (state.currentTab) {
        Tab.RotaDetail -> state.cancelRotaDetail()
        Tab.NewEventGroup -> state.cancelEventGroupWizard()
        else -> Unit
    }
    // The tag picker can be open over a tab other than NewEvent, so it is checked separately.
    if (state.currentTab == Tab.NewEvent || state.showTagPickerForNewEvent) {
        state.editingEvent = null
        state.clearPendingChild()
        state.dismissTagPickerForNewEvent()
    }
    state.selectedInnerEventDetail = null
    state.selectedEventDetail = null
    if (state.selectedEventGroup != null) state.closeEventGroup()
}
