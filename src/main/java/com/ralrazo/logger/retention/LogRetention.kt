package com.ralrazo.logger.retention

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.plus

/**
 * Fixed at 86,400,000 ms. The windows below ignore daylight-saving shifts; only afterEnd uses the
 * zone.
 */
private const val DAY_MILLIS = 24L * 60L * 60L * 1000L

/**
 * Decides when an event's log history can be discarded.
 *
 * The rules:
 *
 * 1. Unattached view: everything older than [UNATTACHED_MILLIS] is dropped.
 * 2. One-off: kept until the last day plus AFTER_END_DAYS days are over in the
 *    local zone.
 * 3. Recurring: lines older than [RECURRING_MILLIS] are dropped; once the last
 *    known occurrence plus AFTER_END_DAYS days are over, everything is dropped.
 * 4. An event absent from the calendar: kept for [GONE_MILLIS] past its last log
 *    line, then discarded.
 *
 * Everything here is pure and takes `now`, so the clock is a test parameter.
 */
object LogRetention {

    /** Age after which lines of the unattached view are dropped. */
    const val UNATTACHED_MILLIS: Long = 7L * DAY_MILLIS

    /** Rolling window kept for a recurring event. */
    const val RECURRING_MILLIS: Long = 90L * DAY_MILLIS

    /** A vanished event (not in the calendar) keeps its lines this long after its last line. */
    const val GONE_MILLIS: Long = 30L * DAY_MILLIS

    /** Length of the creation window. */
    const val CREATION_WINDOW_MILLIS: Long = 5L * 60L * 1000L

    private const val AFTER_END_DAYS = 2 // keep through lastday + 2 days

    /** Cutoff for the unattached view: [now] minus [UNATTACHED_MILLIS]. */
    fun unattachedCutoff(now: Long): Long = now - UNATTACHED_MILLIS

    /**
     * Largest timestamp this event's LINES can have in order for them to be obsolete.
     *
     * [Long.MIN_VALUE] means nothing may be discarded yet.
     */
    fun cutoffFor(life: EventLife, now: Long, zone: TimeZone): Long = when (life) {
        is EventLife.OneOff -> afterEnd(life.lastDay, now, zone)
        is EventLife.Recurring -> recurringCutoff(life, now, zone)
        is EventLife.Gone ->
            // The grace window counts from the event's own last log line.
            if (now > life.lastLineAt + GONE_MILLIS) now else Long.MIN_VALUE
    }

    /**
     * Derives the [EventLife] of one event. Pure — no calendar is read here.
     *
     * An event whose rule is set, not blank and differs from its start date repeats;
     * one whose start date cannot be read is treated as recurring with an unknown
     * last occurrence.
     */
    fun lifeOf(
        present: Boolean,
        startDate: String?,
        spanEndDate: String?,
        endDate: String?,
        resolvedEndDate: String?,
        dslRule: String?,
        lastLineAt: Long,
    ): EventLife {
        // Checked first, so the dates of an absent event are ignored.
        if (!present) return EventLife.Gone(lastLineAt = lastLineAt)

        // An unreadable start date is never fully discarded; only the 90-day rolling window trims
        // it.
        val start = startDate.toDateOrNull() ?: return EventLife.Recurring(lastOccurrence = null)
        // A null rule makes this false. A rule equal to the start date counts as a one-off.
        val repeats = dslRule?.isNotBlank() == true && dslRule != startDate
        return if (repeats) {
            // Prefer the resolved end date over the stored one.
            EventLife.Recurring(lastOccurrence = (resolvedEndDate ?: endDate).toDateOrNull())
        } else {
            // A missing or unparseable span end falls back to the start date.
            EventLife.OneOff(lastDay = spanEndDate.toDateOrNull() ?: start)
        }
    }

    /**
     * Parses a date string (`yyyy-MM-dd`) into a `LocalDate`, or null when it is
     * missing or cannot be parsed.
     */
    private fun String?.toDateOrNull(): LocalDate? =
        this?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

    private fun recurringCutoff(life: EventLife.Recurring, now: Long, zone: TimeZone): Long {
        val quiet = now - RECURRING_MILLIS
        // With no last occurrence, only the 90-day window applies.
        val lastOccurrence = life.lastOccurrence ?: return quiet
        // Never earlier than the rolling window.
        return maxOf(quiet, afterEnd(lastOccurrence, now, zone))
    }

    /**
     * Cutoff for a series whose last occurrence is [lastDay]: [Long.MIN_VALUE] until
     * `lastDay + AFTER_END_DAYS` is over in [zone] — which keeps everything — and
     * [now] after that.
     */
    private fun afterEnd(lastDay: LocalDate, now: Long, zone: TimeZone): Long {
        // The expiry is midnight in the zone on lastDay + 3. A last day on the 10th expires at
        // 00:00 on the 13th, keeping the 10th, 11th and 12th.
        val expires = lastDay
            .plus(DatePeriod(days = AFTER_END_DAYS + 1))
            .atStartOfDayIn(zone)
            .toEpochMilliseconds()
        // Returns now rather than expires, so once expired every line up to now is obsolete at
        // once.
        return if (now >= expires) now else Long.MIN_VALUE
    }
}
