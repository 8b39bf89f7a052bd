package com.ralrazo.search

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrazo.models.EventInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.minus
import kotlinx.datetime.plus

class EventsSearch(
    private val scope: CoroutineScope,
    private val search: EventSearch,
    private val now: () -> LocalDateTime,
    private val candidates: suspend (from: LocalDate, to: LocalDate) -> List<EventInstance>,
    private val debounceMillis: Long = DefaultDebounceMillis,
) {
    var query: String by mutableStateOf("")
        private set

    var results: EventsSearchResults? by mutableStateOf(null)
        private set

    private var job: Job? = null

    val isActive: Boolean get() = query.isNotBlank()

    fun updateQuery(text: String) {
        // Same text neither restarts the debounce nor re-searches.
        if (text == query) return
        query = text
        run(debounce = true)
    }

    /**
     * Goes through updateQuery so the blank path cancels any job and nulls results.
     */
    fun clear() = updateQuery("")

    fun refresh() {
        // Skips the debounce. Does nothing on a blank query, since results are already null.
        if (isActive) run(debounce = false)
    }

    private fun run(debounce: Boolean) {
        // Cancel first so only the latest query's search can ever write results.
        job?.cancel()
        // A blank query clears results at once and launches nothing.
        if (!isActive) {
            results = null
            return
        }
        // Capture the text now so a later edit can't change what this job searches.
        val words = query
        job = scope.launch {
            if (debounce) delay(debounceMillis)
            val found = find(words)
            // A newer search may have cancelled this one while find ran; don't let the stale
            // list overwrite its results.
            ensureActive()
            results = found
        }
    }

    private suspend fun find(words: String): EventsSearchResults {
        // The window spans two years less a day: from one year before today through the day before
        // the same date next year.
        val moment = now()                    // single clock read → consistent day window
        val day = moment.date
        val matches = search
            .search(
                candidates(day - SearchReach, day + SearchReach - DatePeriod(days = 1)),
                words,
                matchFragments = true,
            )
            .distinctBy { it.instance.id to it.instance.occurrenceDate }
        // Uses the same moment as the window, so the split agrees with the window.
        val (upcoming, past) = matches.partition { it.instance.isUpcomingAt(moment) }
        return EventsSearchResults(
            upcoming = upcoming.sortedWith(soonestFirst).map { it.instance },
            past = past.sortedWith(latestFirst).map { it.instance },
        )
    }

    private companion object {
        // Default pause after the query changes before a search runs.
        const val DefaultDebounceMillis = 250L

        // How far back / forward (relative to today) candidates are pulled for one search.
        // A search thus only sees events from roughly the previous year onward.
        val SearchReach = DatePeriod(years = 1)

        // Confident rows first, then by time, then by title. Also the tie-break under the
        // section orders below.
        val confidentFirst: Comparator<EventMatch> =
            compareBy<EventMatch> { !it.isConfident }
                .thenBy { it.instance.time }
                .thenBy { it.instance.title }

        // Upcoming section: SOONEST first (then confident).
        val soonestFirst: Comparator<EventMatch> =
            compareBy<EventMatch> { it.instance.occurrenceDate }.then(confidentFirst)

        // Past section: LATEST first (then confident) — most recent history at the top.
        val latestFirst: Comparator<EventMatch> =
            compareByDescending<EventMatch> { it.instance.occurrenceDate }.then(confidentFirst)
    }
}
