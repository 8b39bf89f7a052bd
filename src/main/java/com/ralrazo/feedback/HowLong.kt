package com.ralrazo.feedback

import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * A length of time in weeks, days, hours and minutes: how much history a
 * report spans.
 */
data class HowLong(
    val weeks: Int = 0,
    val days: Int = 0,
    val hours: Int = 0,
    val minutes: Int = 0,
) {
    /**
     * Weeks become days before adding, so 1w 5d 2h is 12 days and 2 hours. A negative part
     * subtracts, which can leave the length at zero or below, and then isSet is false.
     */
    val length: Duration
        get() = (weeks * DAYS_IN_WEEK + days).days + hours.hours + minutes.minutes

    /** True when the length is more than zero. */
    val isSet: Boolean get() = length > Duration.ZERO

    /** The nonzero parts only, such as `1w 5d`. */
    fun label(): String = listOf(
        weeks to "w",
        days to "d",
        hours to "h",
        minutes to "m",
    ).filter { it.first > 0 }.joinToString(" ") { "${it.first}${it.second}" }

    /** The instant the length reaches back to. */
    fun since(now: Instant): Instant = now - length

    /** `since(now)`, in words. */
    fun sinceLabel(now: Instant, zone: TimeZone): String =
        "Since ${FeedbackDates.long(
            since(now).toLocalDateTime(zone),
        )}"

    /**
     * The limits and fallbacks for how far back a report reaches.
     */
    companion object {
        private const val DAYS_IN_WEEK = 7

        /** How far back logs reach when no length is set. */
        private val UNANSWERED: Duration = 24.hours

        /** Extra time added before the start of a set length. */
        private val MARGIN: Duration = 1.hours

        /**
         * Together the caps allow up to 8w 6d 23h plus minutes, just under nine weeks.
         */
        const val MAX_WEEKS = 8
        const val MAX_DAYS = 6
        const val MAX_HOURS = 23
        const val MINUTE_STEP = 5

        /**
         * Where the logs the report carries begin: the set length plus a
         * margin, or a fixed day back when no length is set.
         */
        fun logsSince(howLong: HowLong?, now: Instant): Instant =
            if (howLong != null && howLong.isSet) {
                // The margin starts the logs an hour before the span. A one-day length at noon
                // reaches back to 11:00 the day before.
                howLong.since(now) - MARGIN
            } else {
                // A null length or one that is not above zero falls back to the last 24 hours.
                now - UNANSWERED
            }
    }
}
