package com.ralrazo.ui.components.inputs

import com.ralrazo.data_classes.Duration

/** Puts a raw number of days, hours and minutes into range, rolling the surplus over into the larger units. */
internal fun settle(days: Int, hours: Int, minutes: Int, limits: DurationLimits): Duration {
    // Summing into minutes lets a field overflow or go negative: 4 h 65 min is 305 minutes, and 1
    // day 0 h -1 min is 1439.
    val total = days * 1440 + hours * 60 + minutes
    // A negative total becomes zero. coerceIn throws if ceilingMinutes is negative.
    return Duration.fromMinutes(total.coerceIn(0, limits.ceilingMinutes))
}

/** Moves the hour field. Crossing the 23 hours / 0 hours boundary changes the day on its own. */
internal fun nudgeHours(duration: Duration, delta: Int, limits: DurationLimits): Duration =
    settle(duration.days, duration.hours + delta, duration.minutes, limits)

/** Moves the minute field. Crossing the 59 minutes / 0 minutes boundary changes the hour on its own. */
internal fun nudgeMinutes(duration: Duration, delta: Int, limits: DurationLimits): Duration =
    settle(duration.days, duration.hours, duration.minutes + delta, limits)

/** Moves the day field, clamped to the days the limits allow. */
internal fun stepDays(duration: Duration, delta: Int, limits: DurationLimits): Duration {
    // Clamping days here keeps hours and minutes as they are when a step goes past either end.
    val days = (duration.days + delta).coerceIn(0, limits.maxDays)
    return settle(days, duration.hours, duration.minutes, limits)
}

/** Pads a number to at least two digits. */
internal fun twoDigits(value: Int): String = value.toString().padStart(2, '0')

/** The number a field box shows. Takes only digits, at most two, so "0" and "00" both read as zero. */
internal fun typedNumber(text: String): Int = text.filter { it.isDigit() }.take(2).toIntOrNull() ?: 0
