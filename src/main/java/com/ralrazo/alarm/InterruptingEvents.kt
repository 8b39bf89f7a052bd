/*
 * Finds when the latest timed event still running at a given moment ends. latestEndAt keeps series
 * that can interrupt and expands each into occurrences dated yesterday or today. It then drops
 * occurrences replaced by a variant or running from midnight to the last minute, keeps those under
 * way at now, and returns the largest end time, or null if none remain.
 */
package com.ralrazo.alarm

import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventSeries
import com.ralrazo.models.datesBetween
import com.ralrazo.models.replacedByVariantOn
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.minus

object InterruptingEvents {

    fun latestEndAt(events: List<EventSeries>, now: LocalDateTime): LocalDateTime? {
        val today = now.date
        // Starting the range a day back lets an occurrence that began yesterday count if it is
        // still running at now.
        val yesterday = today.minus(DatePeriod(days = 1))
        return events
            .filter(::canInterrupt)
            .flatMap { event -> occurrencesShown(event, from = yesterday, to = today) }
            .filterNot(::coversWholeDay)
            .filter { it.startDateTime <= now && now < it.endDateTime }
            .maxOfOrNull { it.endDateTime }
    }

    // Only timed, non-draft events that stay within a single day can interrupt
    private fun canInterrupt(event: EventSeries): Boolean =
        event.kind == CalendarItemKind.Event && !event.allDay && !event.draft && event.duration.days == 0

    private fun occurrencesShown(
        event: EventSeries,
        from: LocalDate,
        to: LocalDate,
    ): List<EventInstance> =
        event.datesBetween(from, to)
            .filterNot { event.replacedByVariantOn(it) }
            .map { EventInstance(event, it) }

    // An occurrence running from midnight to the last minute counts as whole-day
    private fun coversWholeDay(occurrence: EventInstance): Boolean =
        occurrence.startDateTime.time == LocalTime(0, 0) && occurrence.endDateTime.time >= LAST_MINUTE

    private val LAST_MINUTE = LocalTime(23, 59)
}
