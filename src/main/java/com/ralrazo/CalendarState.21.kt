package com.ralrazo

import androidx.compose.runtime.internal.StabilityInferred
import com.ralrazo.data.EventRepository
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.ui.new_event.ContainingEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus
import kotlinx.datetime.plus

@StabilityInferred(parameters = 0)
class CalendarState(
    private val repository: EventRepository,
    private val scope: CoroutineScope,
) {
    /** Loads the four-month window of past events ending at [nextPastLoadEnd], moves
     * [nextPastLoadEnd] to the day before that window and merges its occurrences into
     * [pastEventFeed]. Returns how many occurrences the feed gained (never negative). */
    private suspend fun scanPastEventsWindow(): Int {
        val end = nextPastLoadEnd
        // Subtracting four months and adding one day gives four whole months ending at end. An end
        // on the last day of a month yields a start on the first day of the month three months
        // earlier.
        val start = end.minus(DatePeriod(months = 4)) + DatePeriod(days = 1)
        // The next window ends the day before this one starts, so windows never overlap or leave a
        // gap.
        nextPastLoadEnd = start - DatePeriod(days = 1)
        val occurrences = attributed(repository.getEvents(start, end))
        val merged = mergePastFeed(occurrences.flattenEventMap())
        // The merge drops entries dated today or later, so the feed can shrink; the clamp keeps
        // the count at zero or more.
        val gained = merged.size - pastEventFeed.size
        pastEventFeed = merged
        return gained.coerceAtLeast(0)
    }

    /**
     * distinctBy keeps the first entry for each key, so entries already in the feed win over new
     * ones. Ordering by date, then start time, then key gives a fixed order.
     */
    private fun mergeUpcomingFeed(occurrences: List<EventInstance>): List<EventInstance> =
        (upcomingEventFeed + occurrences)
            .filter { it.occurrenceDate >= today }
            .distinctBy { it.key }
            .sortedWith(
                compareBy<EventInstance> { it.occurrenceDate }
                    .thenBy { it.event.startTime }
                    .thenBy { it.key },
            )

    /**
     * Newest day comes first, but events within a day stay in ascending start time.
     */
    private fun mergePastFeed(occurrences: List<EventInstance>): List<EventInstance> =
        (pastEventFeed + occurrences)
            .filter { it.occurrenceDate < today }
            .distinctBy { it.key }
            .sortedWith(
                compareByDescending<EventInstance> { it.occurrenceDate }
                    .thenBy { it.event.startTime }
                    .thenBy { it.key },
            )

    /** Sets the loading flag of the upcoming feed when [isUpcoming], otherwise of the past feed. */
    private fun setFeedLoading(isUpcoming: Boolean, value: Boolean) {
        if (isUpcoming) upcomingFeedLoading = value else pastFeedLoading = value
    }
    private fun Map<LocalDate, List<EventInstance>>.flattenEventMap(): List<EventInstance> =
        values.flatten()

    /** Permission request used when OS calendar sync is turned on. */
    private fun enableOsCalendarSyncPermission(onResult: (Boolean) -> Unit) {
        // Always reports the permission as granted.
        onResult(true)
    }

    /**
     * Result of [enableOsCalendarSyncPermission]: a refusal turns the sync back off, also in the
     * repository, while a grant launches the sync and starts observing the OS calendar.
     */
    private fun enableOsCalendarSyncResult(granted: Boolean) {
        if (granted) {
            // The sync runs in the background, and the observer starts without waiting for it.
            scope.launch { runOsCalendarSyncOnEnable() }
            startOsCalendarObserver()
        } else {
            // The local flag and the stored setting are both cleared so they stay in agreement.
            osCalendarSyncEnabled = false
            repository.setOsSyncEnabled(false)
        }
    }

    private fun markAccountNeedsReauth(accountId: String) {
        calendarAccounts.markNeedsReauth(accountId)
    }

    /**
     * Reaction to a storage write failure: reports the storage as full, then refreshes the
     * events synchronously.
     */
    private fun onStorageFull(action: String, cause: Throwable) {
        reportStorageFull(action, cause)
        refreshEventsBlocking()
    }

    /** Looks up the tag with [tagId] in [tagsById]; null if there is none. */
    private fun resumeDraftTag(tagsById: Map<String, EventTag>, tagId: String): EventTag? =
        tagsById[tagId]

    /**
     * Snapshot of a shift's rota-defining fields; [differsFrom] tells whether a shift no
     * longer matches it.
     */
    private data class RotaSnapshot(
        val dslRule: String,
        val startDate: LocalDate,
        val endDate: LocalDate?,
        val occurrenceLimit: Int?,
    ) {
        /**
         * Any single changed field counts, and two null end dates or limits are equal.
         */
        fun differsFrom(shift: EventSeries): Boolean =
            dslRule != shift.dslRule ||
            startDate != shift.startDate ||
            endDate != shift.endDate ||
            occurrenceLimit != shift.occurrenceLimit
    }

    private enum class WindowOutcome { Shown, Older, OvertakenByEdit }

    /** An edit of the rota [shift] on the day [date]. */
    @StabilityInferred(parameters = 0)
    data class ShiftDayEdit(
        val shift: EventSeries,
        val date: LocalDate,
    )

    /** Offer to attach the event [childId] to the [containing] event. */
    @StabilityInferred(parameters = 0)
    data class PendingAttachOffer(val childId: String, val containing: ContainingEvent)

    private companion object
}
