package com.ralrazo.sharing.eventlink

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

object InviteTimes {

    data class Local(val start: LocalDateTime, val end: LocalDateTime?)

    /**
     * An unknown or malformed zone id yields null instead of throwing, so callers treat the event
     * as unconvertible.
     */
    fun zoneOf(timing: PublishedTiming): TimeZone? =
        runCatching { TimeZone.of(timing.timeZone) }.getOrNull()

    /** Local start/end for the occurrence landing on [date], projected into [reader]'s zone. */
    fun on(timing: PublishedTiming, date: LocalDate, reader: TimeZone): Local? {
        if (timing.allDay) return null
        val startTime = timing.startTime?.let(::time) ?: return null
        val from = zoneOf(timing) ?: return null
        val endTime = timing.endTime?.let(::time)
        val endDate = timing.endDate?.let(::date)
        val startDate = date(timing.startDate)
        // Span in whole days from the published start and end dates; 0 when either is missing or
        // unparsable, and a negative span falls through to the clock comparison.
        val days = if (endDate != null && startDate != null) {
            (endDate.toEpochDays() - startDate.toEpochDays()).toInt()
        } else {
            0
        }
        // The occurrence's end day: shifted by the event's span in days, otherwise the next day
        // when the end time is not after the start, otherwise the same day.
        val endDay = when {
            endTime == null -> null
            days > 0 -> date.plus(DatePeriod(days = days))
            // An end equal to the start counts as a full day, e.g. 22:00 to 01:00 or 09:00 to
            // 09:00 ends on the next date.
            endTime <= startTime -> date.plus(DatePeriod(days = 1))
            else -> date
        }
        return Local(
            start = convert(from, reader, date, startTime),
            end = if (endTime != null && endDay != null) convert(from, reader, endDay, endTime) else null,
        )
    }

    /**
     * Whether any shown occurrence of this published event sits at a different local clock time
     * in the reader's zone.
     */
    fun differs(timing: PublishedTiming, reader: TimeZone): Boolean {
        if (timing.allDay) return false
        val source = timing.startTime?.let(::time) ?: return false
        val from = zoneOf(timing) ?: return false
        if (from == reader) return false
        // One occurrence whose start moves in the reader's zone is enough.
        val dates = timing.dates.ifEmpty { listOf(timing.startDate) }.mapNotNull(::date)
        return dates.any { day ->
            on(timing, day, reader)?.start != LocalDateTime(day, source)
        }
    }

    /** "Los Angeles" out of "America/Los_Angeles". */
    fun placeName(zoneId: String): String = zoneId.substringAfterLast('/').replace('_', ' ')

    private fun date(iso: String): LocalDate? = runCatching { LocalDate.parse(iso) }.getOrNull()

    private fun time(hhmm: String): LocalTime? = runCatching { LocalTime.parse(hhmm) }.getOrNull()

    // Resolves the wall-clock time in the event's zone to an instant, then renders it in the
    // reader's zone.
    private fun convert(from: TimeZone, reader: TimeZone, d: LocalDate, t: LocalTime): LocalDateTime =
        LocalDateTime(d, t).toInstant(from).toLocalDateTime(reader)
}
