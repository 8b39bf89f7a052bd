package com.ralrazo

import com.ralrazo.data.EventRepository
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.models.EventInstance
import com.ralrazo.models.hasTag
import com.ralrazo.search.isUpcomingAt
import com.ralrazo.ui.colours.TagFilterState
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus
import kotlinx.datetime.plus

class CalendarState(
    private val repository: EventRepository,
    private val scope: CoroutineScope,
) {
    // When this calendar was opened; only used for timing in the logs.
    private val openedAt = TimeSource.Monotonic.markNow()

    // Failed window loads, across every window and both feeds. Retries stop
    // after the third failure.
    private val windowLoadFailures = AtomicInteger(0)

    // Each feed loads one window at a time.
    private val upcomingFeedLock = Mutex()
    private val pastFeedLock = Mutex()

    private enum class WindowOutcome {
        Shown,
        Older,
        OvertakenByEdit,
    }

    private fun logWindowOutcome(
        read: Int,
        outcome: WindowOutcome,
        newerShown: Int,
        window: Map<LocalDate, List<EventInstance>>,
    ) {
        val which = "Window read #$read of ${hashCode()}"
        when (outcome) {
            WindowOutcome.Older ->
                Logger.debug(LogTags.CALENDAR_STATE, "$which: not shown, read #$newerShown is newer")
            WindowOutcome.OvertakenByEdit ->
                Logger.debug(LogTags.CALENDAR_STATE, "$which: not shown, an edit came first; reading again")
            WindowOutcome.Shown -> {
                val occurrenceCount = window.values.sumOf { it.size }
                Logger.debug(
                    LogTags.CALENDAR_STATE,
                    "$which shown: $occurrenceCount occurrences on ${window.size} days, " +
                        "${openedAt.elapsedNow().inWholeMilliseconds} ms after this calendar opened",
                )
            }
        }
    }

    private fun onWindowLoadFailed(failure: Throwable) {
        reportBackgroundFailure(failure)
        val attempt = windowLoadFailures.incrementAndGet()
        // The first three failures each start one retry; from the fourth on, failures are only
        // reported.
        if (attempt > 3) return
        scope.launch {
            windowLoadRetry(attempt)
        }
    }

    private fun resetEventsFeed() {
        upcomingEventFeed = emptyList()
        pastEventFeed = emptyList()
        nextUpcomingLoadStart = today
        // The past scan ends the day before today, so today is only ever read by the upcoming
        // scan.
        nextPastLoadEnd = today - DatePeriod(days = 1)
        setUpcomingFeedLoading(false)
        setPastFeedLoading(false)
        setUpcomingFeedSettled(false)
        setPastFeedSettled(false)
    }

    internal fun visibleEventsFeed(isUpcoming: Boolean): List<EventInstance> =
        shownInFeed(eventsFeed(isUpcoming)).filter { matchesTagFilter(it) }

    private fun eventsFeed(isUpcoming: Boolean): List<EventInstance> {
        // Occurrences in the upcoming feed that have ended by now are shown at the head of the
        // past feed instead.
        val (stillAhead, endedToday) = upcomingEventFeed.partition { isUpcomingAt(it, currentTime) }
        return if (isUpcoming) stillAhead else endedToday + pastEventFeed
    }

    /**
     * None and ShowHidden keep every occurrence.
     */
    private fun matchesTagFilter(instance: EventInstance): Boolean = when (val filter = tagFilter) {
        is TagFilterState.None,
        is TagFilterState.ShowHidden,
        -> true
        is TagFilterState.SingleTag -> hasTag(instance.event, filter.tagId)
        is TagFilterState.MultipleTags -> filter.tagIds.any { hasTag(instance.event, it) }
    }

    // Past events are finite, so auto-loads stop once the scan reaches the
    // first event. Upcoming scanning never runs out.
    internal fun hasMoreEventWindowsToScan(isUpcoming: Boolean): Boolean {
        if (isUpcoming) return true
        // With no events at all there is nothing in the past to scan.
        val earliestStart = repository.getAllRawEvents().minOfOrNull { it.startDate } ?: return false
        return nextPastLoadEnd >= earliestStart
    }

    // Reads the next window of a feed: upcoming scans forward, past scans
    // backward. Returns how many occurrences the window added.
    internal suspend fun scanNextEventsFeedWindow(isUpcoming: Boolean): Int {
        // Each feed has its own lock, so an upcoming and a past scan can run at the same time.
        val feedLock = if (isUpcoming) upcomingFeedLock else pastFeedLock
        return feedLock.withLock {
            setFeedLoading(isUpcoming, true)
            try {
                if (isUpcoming) scanUpcomingEventsWindow() else scanPastEventsWindow()
            } finally {
                setFeedLoading(isUpcoming, false)
            }
        }
    }

    private suspend fun scanUpcomingEventsWindow(): Int {
        val rangeStart = nextUpcomingLoadStart
        // The window is four months, inclusive: starting January 1 it ends April 30, and the next
        // window starts May 1.
        val rangeEnd = rangeStart + DatePeriod(months = 4) - DatePeriod(days = 1)
        // The next start moves on before the suspending read, so a later scan of this feed begins
        // after this window.
        nextUpcomingLoadStart = rangeEnd + DatePeriod(days = 1)

        val events = repository.getEvents(rangeStart, rangeEnd)
        val merged = mergeUpcomingFeed(flattenEventMap(attributed(events)))
        // Merging can leave the feed no longer than before, so the count is floored at zero below.
        val addedCount = merged.size - upcomingEventFeed.size
        upcomingEventFeed = merged
        return addedCount.coerceAtLeast(0)
    }
}
