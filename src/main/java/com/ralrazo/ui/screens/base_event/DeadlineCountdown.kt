package com.ralrazo.ui.screens.base_event

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.atTime
import kotlinx.datetime.minus
import kotlinx.datetime.periodUntil

/** How many seconds in a minute. */
private const val SecondsPerMinute = 60

/** How many seconds in an hour. */
private const val SecondsPerHour = 3600

/** How many seconds in a day. */
private const val SecondsPerDay = 86_400

/**
 * Singular unit keys (uppercase) mapped to their compact form.
 */
private val ShortUnits = mapOf(
    "YEAR" to "y",
    "MONTH" to "mo",
    "DAY" to "d",
    "HOUR" to "h",
    "MINUTE" to "m",
)

/**
 * The countdown to [due], measured from [now].
 *
 * When the deadline has already passed the result runs the other way and
 * shows how late it is.
 */
fun countdownTo(
    due: LocalDateTime,
    now: LocalDateTime,
    isDone: Boolean = false,
): Countdown {
    // Order the two ends so the gap is never negative. An overdue deadline is measured from due to
    // now. Equal times count as not overdue.
    val isOverdue = due < now
    val start = if (isOverdue) due else now
    val end = if (isOverdue) now else due

    // kotlinx-datetime has no date-time minus, so carry a day across the gap by
    // hand when the time of day would otherwise be negative.
    var endDate = end.date
    // For example, 22:00 to 01:00 the next day gives -75600 seconds. Adding a day makes 10800 (3
    // hours), and moving the end date back keeps the day count at zero.
    var seconds = end.toSecondOfDay() - start.toSecondOfDay()
    if (seconds < 0) {
        seconds += SecondsPerDay
        endDate = endDate.minus(DatePeriod(days = 1))
    }

    // Whole years, months and days come from the dates alone. The time of day is carried in
    // seconds.
    val span = start.date.periodUntil(endDate)
    val hours = (seconds / SecondsPerHour).toInt()
    val minutes = ((seconds % SecondsPerHour) / SecondsPerMinute).toInt()
    val secondsLeft = (seconds % SecondsPerMinute).toInt()

    // The first non-zero unit picks the row. The lower units in it may be zero.
    val segments = when {
        span.years > 0 -> listOf(
            segment(span.years, "YEAR"),
            segment(span.months, "MONTH"),
            segment(span.days, "DAY"),
        )
        span.months > 0 -> listOf(
            segment(span.months, "MONTH"),
            segment(span.days, "DAY"),
            segment(hours, "HOUR"),
        )
        span.days > 0 -> listOf(
            segment(span.days, "DAY"),
            segment(hours, "HOUR"),
            segment(minutes, "MINUTE"),
        )
        hours > 0 -> listOf(
            segment(hours, "HOUR"),
            segment(minutes, "MINUTE"),
        )
        else -> listOf(
            segment(minutes, "MINUTE"),
            segment(secondsLeft, "SECOND"),
        )
    }

    // ticksEverySecond is true exactly when the last branch is used, the only one showing seconds.
    return Countdown(
        segments = segments,
        isOverdue = isOverdue,
        isDone = isDone,
        ticksEverySecond = span.years == 0 && span.months == 0 && span.days == 0 && hours == 0,
    )
}

/**
 * Only exactly one stays singular, so zero reads "0 DAYS".
 */
private fun segment(n: Int, unit: String) = CountdownSegment(n, unit.plural(n))

/** Convenience overload taking the usual [LocalDate] plus [LocalTime] inputs. */
fun countdownTo(
    dueDate: LocalDate,
    dueTime: LocalTime,
    now: LocalDateTime,
    isDone: Boolean = false,
): Countdown = countdownTo(dueDate.atTime(dueTime), now, isDone)

private fun LocalDateTime.toSecondOfDay(): Long =
    hour.toLong() * SecondsPerHour + minute.toLong() * SecondsPerMinute + second

private fun String.plural(count: Int): String = if (count == 1) this else "${this}S"

/**
 * The time left rendered as compact units. It keeps at most the two leading
 * units, skipping empty ones, so `1 DAY 3 HOURS 5 MINUTES` becomes `1d 3h`
 * and `2 MONTHS 9 DAYS 5 HOURS` becomes `2mo 9d`. When nothing remains it
 * collapses to `Under 1m`.
 */
fun Countdown.shortLabel(): String {
    val kept = rowSegments()
    if (kept.isEmpty()) return "Under 1m"
    // Dropping the trailing S recovers the map key. Second segments never reach here, so getValue
    // finds every unit.
    return kept.joinToString(" ") { "${it.value}${ShortUnits.getValue(it.unit.removeSuffix("S"))}" }
}

/**
 * The same units spelled out for speech, singular at one and plural
 * otherwise, for example "3 hours 5 minutes".
 */
fun Countdown.spokenLabel(): String {
    val kept = rowSegments()
    if (kept.isEmpty()) return "under a minute"
    return kept.joinToString(" ") { "${it.value} ${it.unit.lowercase()}" }
}

/**
 * The coarsest segment, and the one below it, with seconds dropped and empty
 * units skipped. Returns empty when the coarsest segment is zero.
 */
private fun Countdown.rowSegments(): List<CountdownSegment> {
    // The prefix matches both SECOND and SECONDS.
    val withoutSeconds = segments.filterNot { it.unit.startsWith("SECOND") }
    // A zero leading unit can only be minutes, as in 0 MINUTES 40 SECONDS, which ends as "Under
    // 1m".
    val largest = withoutSeconds.firstOrNull()?.takeIf { it.value > 0 } ?: return emptyList()
    // A zero second unit is skipped, so 2 MONTHS 0 DAYS becomes "2mo".
    val next = withoutSeconds.getOrNull(1)?.takeIf { it.value > 0 }
    return listOfNotNull(largest, next)
}
