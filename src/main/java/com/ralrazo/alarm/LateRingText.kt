package com.ralrazo.alarm

import kotlin.ranges.coerceAtLeast
import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Text for a late ring ("Meant for 18:00, 21 minutes ago").
 */
object LateRingText {
    /**
     * Wording shown with a late ring.
     */
    const val SORRY = "Sorry for the delay"
    const val PILL_LATE = "Late."

    /** Body line: when the alarm meant to fire, and how stale it is. */
    fun meantFor(late: LateRing, nowMillis: Long, tz: TimeZone): String =
        "Meant for ${dueLabel(late, nowMillis, tz)}, ${ago(nowMillis - late.dueAtMillis)}"

    /** Pill line: shorter, the due time plus the apology. */
    fun pillDue(late: LateRing, nowMillis: Long, tz: TimeZone): String =
        "Sorry, due ${dueLabel(late, nowMillis, tz)}"

    /** Local time — with the day when the alarm was meant for another day. */
    private fun dueLabel(late: LateRing, nowMillis: Long, tz: TimeZone): String {
        val due = local(late.dueAtMillis, tz)
        val clock = "${two(due.hour)}:${two(due.minute)}"
        // Same calendar date in tz shows only the clock, e.g. "18:00"; otherwise weekday, day and
        // month come first, e.g. "Tue 3 Mar 18:00".
        if (due.date == local(nowMillis, tz).date) return clock
        // Both lists follow enum order: DayOfWeek starts at Monday and Month at January, so
        // ordinal indexes them directly.
        return "${WEEKDAYS[due.dayOfWeek.ordinal]} ${due.day} ${MONTHS[due.month.ordinal]} $clock"
    }

    /** Elapsed staleness, exact minutes under an hour, coarse after. */
    private fun ago(millis: Long): String {
        // Division floors, so 59_999 ms is 0 minutes; a due time after now clamps to "0 minutes
        // ago".
        val minutes = (millis / 60_000L).coerceAtLeast(0L)
        if (minutes < 60) return if (minutes == 1L) "1 minute ago" else "$minutes minutes ago"
        // Floors too: 119 minutes reads "1 hour ago".
        val hours = minutes / 60
        return if (hours == 1L) "1 hour ago" else "$hours hours ago"
    }

    private fun local(millis: Long, tz: TimeZone): LocalDateTime =
        Instant.fromEpochMilliseconds(millis).toLocalDateTime(tz)

    /**
     * Pads single digits, so 7 becomes "07".
     */
    private fun two(value: Int) = value.toString().padStart(2, '0')

    private val WEEKDAYS = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

    private val MONTHS =
        listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
}
