package com.ralrazo.alarm.template

/** Which side of the event boundaries [context.nowAt] falls on. */
fun eventPhase(context: AlertTemplateContext): EventPhase = when {
    context.nowAt < context.eventStartAt -> EventPhase.Before
    // The end is exclusive: at exactly eventEndAt the phase is After, while at exactly
    // eventStartAt it is already During.
    context.nowAt < context.eventEndAt -> EventPhase.During
    else -> EventPhase.After
}

/**
 * Seconds from the event boundary in the direction of its phase: up to the
 * start while [EventPhase.Before], since the start while [EventPhase.During],
 * and since the end while [EventPhase.After].
 */
fun secondsRelativeToEvent(context: AlertTemplateContext): Long = when (eventPhase(context)) {
    // Each branch subtracts the earlier instant from the later one, so the result is never
    // negative. inWholeSeconds drops any fractional second.
    EventPhase.Before -> (context.eventStartAt - context.nowAt).inWholeSeconds
    EventPhase.During -> (context.nowAt - context.eventStartAt).inWholeSeconds
    EventPhase.After -> (context.nowAt - context.eventEndAt).inWholeSeconds
}

/** Whole length of the event in seconds, clipped to never be negative. */
fun eventDurationSeconds(context: AlertTemplateContext): Long =
    (context.eventEndAt - context.eventStartAt).inWholeSeconds.coerceAtLeast(0L)

/**
 * Splits a duration in seconds into whole days, leftover hours, leftover minutes,
 * and leftover seconds. The leftover parts are bounded to their clock range (a
 * day's leftover hours are 0-23; an hour's leftover minutes are 0-59).
 */
fun breakdown(totalSeconds: Long): DurationParts {
    val totalMinutes = totalSeconds / 60
    // For example, 93784 s gives 1563 total minutes, which splits into 1 day, 2 hours, 3 minutes
    // and 4 seconds.
    val days = totalMinutes / (24 * 60)
    val hours = (totalMinutes % (24 * 60)) / 60
    val minutes = totalMinutes % 60
    val seconds = totalSeconds % 60
    return DurationParts(days = days, hours = hours, minutes = minutes, seconds = seconds)
}

/** Formats a second-precision span as hours with up to two decimals, trailing zeros dropped. */
fun formatFractionalHours(totalSeconds: Long): String {
    // Dividing by 36 gives hundredths of an hour, truncated. For example, 5400 s gives 150, shown
    // as `1.5`, and 3660 s gives 101, shown as `1.01`.
    val hoursTimesHundred = (totalSeconds / 36)
    val whole = hoursTimesHundred / 100
    val frac = hoursTimesHundred % 100
    return if (frac == 0L) {
        "$whole"
    } else if (frac % 10 == 0L) {
        "$whole.${frac / 10}"
    } else {
        "$whole.${frac.toString().padStart(2, '0')}"
    }
}
