package com.ralrazo.data_classes

import kotlinx.datetime.LocalTime

private const val MINUTES_IN_HOUR = 60
private const val MINUTES_IN_DAY = 24 * MINUTES_IN_HOUR

/**
 * A length of time in whole days, hours and minutes, the way an event's length is entered and
 * stored. The parts are kept as given, so `Duration(minutes = 90)` keeps 90 minutes; the totals
 * fold them together, and two durations of the same total length are equal. [toString] writes the
 * request form ("1d2h30m") that the duration parsers read back.
 */
data class Duration(
    val hours: Int = 0,
    val minutes: Int = 0,
    val days: Int = 0,
) {
    /** Days, hours and minutes folded into minutes: 1 day 2 hours 5 minutes gives 1565. */
    fun toTotalMinutes(): Int = days * MINUTES_IN_DAY + hours * MINUTES_IN_HOUR + minutes

    fun toTotalSeconds(): Long = toTotalMinutes() * 60L

    override fun equals(other: Any?): Boolean = other is Duration && toTotalMinutes() == other.toTotalMinutes()

    override fun hashCode(): Int = toTotalMinutes()

    /** The longest part first, then the shorter ones; "0m" for no length at all. */
    override fun toString(): String = buildString {
        if (days != 0) append(days).append('d')
        if (hours != 0) append(hours).append('h')
        if (minutes != 0 || isEmpty()) append(minutes).append('m')
    }

    companion object {
        /** Splits [totalMinutes] into days, hours and minutes: 1565 gives 1 day 2 hours 5 minutes. */
        fun fromMinutes(totalMinutes: Int): Duration = Duration(
            hours = totalMinutes % MINUTES_IN_DAY / MINUTES_IN_HOUR,
            minutes = totalMinutes % MINUTES_IN_HOUR,
            days = totalMinutes / MINUTES_IN_DAY,
        )

        /** Whole minutes of [totalSeconds]; the seconds left over are dropped. */
        fun fromSeconds(totalSeconds: Int): Duration = fromMinutes(totalSeconds / 60)

        fun fromDays(days: Int): Duration = Duration(days = days)

        /** The longest an event may last: a week. */
        fun maxDuration(): Duration = fromDays(7)
    }
}

/** A duration of [count] minutes, split into days, hours and minutes. */
fun minutes(count: Int): Duration = Duration.fromMinutes(count)

/** A duration of [count] hours. */
fun hours(count: Int): Duration = Duration(hours = count)

/** Always whole minutes with an m suffix, so 1 hour 30 minutes gives "90m". */
val Duration.asRequestString: String
    get() = "${toTotalMinutes()}m"

/**
 * The limit as shown beside a picker, with minutes carried into hours and days: "7 days",
 * "1 day 12 hours", "2 hours 30 minutes".
 */
fun Duration.formatMaxDuration(): String {
    val total = fromTotal()
    return buildList {
        if (total.days > 0) add(plural(total.days, "day"))
        if (total.hours > 0) add(plural(total.hours, "hour"))
        if (total.minutes > 0 || isEmpty()) add(plural(total.minutes, "minute"))
    }.joinToString(" ")
}

private fun Duration.fromTotal(): Duration = Duration.fromMinutes(toTotalMinutes())

private fun plural(value: Int, unit: String) = "$value $unit${if (value == 1) "" else "s"}"

/**
 * The wall-clock time [duration] after [start], with the number of midnights crossed. No zone is
 * involved, so clock changes are ignored: 23:00 plus 2 hours gives 01:00 one day later, and a
 * negative duration can give a negative day count.
 */
fun LocalTime.plusDuration(duration: Duration): TimeWithDays {
    val secondsInDay = 24 * 60 * 60L
    val total = toSecondOfDay() + duration.toTotalSeconds()
    val days = Math.floorDiv(total, secondsInDay)
    val second = Math.floorMod(total, secondsInDay)
    return TimeWithDays(
        LocalTime.fromNanosecondOfDay(second * 1_000_000_000L + nanosecond),
        days.toInt(),
    )
}

operator fun LocalTime.plus(duration: Duration): TimeWithDays = plusDuration(duration)
