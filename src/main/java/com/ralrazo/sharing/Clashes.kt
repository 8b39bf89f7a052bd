package com.ralrazo.sharing

import com.ralrazo.data.EventRepository
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventSeries
import com.ralrazo.models.time
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import kotlin.ranges.coerceAtLeast

/**
 * Working out whether a new event over-lays another person's events.
 *
 * Two events *overlay* when they occupy the same point in time. The rule for timed
 * events is plain interval intersection — `[start, end)` - so an event ending at 09:00
 * does not overlap one starting at 09:00, but a twenty-minute meeting half-way through an
 * hour does overlap the hour-long one that holds it, which a start-time-only comparison
 * would miss. All-day events have no fixed hours, so an all-day event overlaps any other
 * event on the same date.
 *
 * Results are grouped by the other person's event so adding a recurring meeting reports
 * `on 4 dates` rather than four separate lines.
 */
object Clashes {

    /** The other person's event, with the number of dates on which it collides. */
    data class Clash(val title: String, val dates: Int)

    /** Plan the new event up to a year ahead before looking. */
    private val Horizon = DatePeriod(years = 1)

    /** True when two events occupy the same minutes of the day, or either is all-day. */
    fun overlap(a: EventSeries, b: EventSeries): Boolean {
        /**
         * An all-day event on either side counts as a clash on that date, whatever the other's
         * hours.
         */
        if (a.allDay || b.allDay) return true
        val aStart = minuteOfDay(a)
        val bStart = minuteOfDay(b)
        /**
         * Zero or negative lengths count as one minute, so an event with no duration at 09:00
         * still collides with anything covering 09:00.
         */
        val aEnd = aStart + lengthInMinutes(a).coerceAtLeast(1)
        val bEnd = bStart + lengthInMinutes(b).coerceAtLeast(1)
        /**
         * Half-open intervals: 09:00–10:00 is 540..600, and an event at 10:00 starts at 600, so
         * 600 < 600 fails and they do not overlap.
         */
        return aStart < bEnd && bStart < aEnd
    }

    /**
     * Find the events in [theirs] that collide with [mine].
     *
     * [occurrences] are the dates the new event lands on and [theirs] is that member's
     * events keyed by date. Counting occurrences rather than distinct events carries
     * through to the message: a weekly meeting clipping four days is worse than one
     * clipping one.
     */
    fun find(
        mine: EventSeries,
        occurrences: List<LocalDate>,
        theirs: Map<LocalDate, List<EventInstance>>,
    ): List<Clash> {
        // Group by event id as well as title, so two distinct events with the same
        // title are reported separately.
        val hits = occurrences
            .flatMap { date ->
                theirs[date].orEmpty()
                    .filter { overlap(mine, it.event) }
                    .map { it.event.id to it.event.title }
            }
        // Each (id, title) pair is counted once per matching date, so one weekly event hit on four
        // dates gives dates = 4.
        return hits.groupingBy { it }.eachCount()
            .map { (key, dates) -> Clash(title = key.second, dates = dates) }
            .sortedBy { it.title }
    }

    /** The line shown when a clash blocks a save. */
    fun message(name: String, clashes: List<Clash>): String {
        val parts = clashes.map { c ->
            if (c.dates > 1) "${c.title} on ${c.dates} dates" else c.title
        }
        val list = when (parts.size) {
            // Needs at least one clash, since an empty list reaches the else branch and last()
            // throws; check only calls this with a non-empty list.
            1 -> "event " + parts.single()
            else -> "events " + parts.dropLast(1).joinToString(", ") + " and " + parts.last()
        }
        return "For $name it clashes with their $list."
    }

    /**
     * Check [event] against [memberId]'s events, returning the refusal message or null
     * when it is clear to save.
     */
    suspend fun check(
        repository: EventRepository,
        event: EventSeries,
        memberId: String,
        name: String,
    ): String? {
        val occurrences = occurrencesOf(repository, event)
        if (occurrences.isEmpty()) return null
        // One fetch covers the whole span from the earliest to the latest occurrence.
        val events = repository.getEvents(occurrences.min(), occurrences.max())
        val theirs = events.mapValues { (_, items) ->
            items.filter { it.event.ownerId == memberId && !it.event.publishAsBusy }
        }
        val clashes = find(event, occurrences, theirs)
        return clashes.takeIf { it.isNotEmpty() }?.let { message(name, it) }
    }

    /** The dates an event lands on, from its rule within the horizon or its start day. */
    private fun occurrencesOf(repository: EventRepository, event: EventSeries): List<LocalDate> {
        if (event.dslRule.isBlank()) return listOf(event.startDate)
        // If expanding the rule throws, only the start date is checked.
        return runCatching {
            repository.expandRuleForPreview(
                event.dslRule,
                event.startDate,
                event.endDate,
                event.startDate.plus(Horizon),
            )
        }.getOrDefault(listOf(event.startDate))
    }

    /**
     * For example, 14:30 gives 870.
     */
    private fun minuteOfDay(event: EventSeries): Int = event.time.hour * 60 + event.time.minute

    private fun lengthInMinutes(event: EventSeries): Int =
        (event.duration.days * 24 * 60) + (event.duration.hours * 60) + event.duration.minutes
}
