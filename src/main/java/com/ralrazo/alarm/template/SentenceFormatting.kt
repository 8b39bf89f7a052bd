/*
 * Builds English duration phrases. formatUnit pairs a value with a TimeUnit word chosen by
 * UnitStyle. formatBreakdown joins the words or hands Clock style to formatClockStyle. framePhrase
 * wraps the result for an EventPhase.
 */
package com.ralrazo.alarm.template

/**
 * Long and Clock both use full words, and only Compact drops the space, so 5 minutes gives "5
 * minutes", "5 mins" or "5m".
 */
private fun formatUnit(valueText: String, singular: Boolean, unit: TimeUnit, style: UnitStyle): String =
    when (style) {
        UnitStyle.Long, UnitStyle.Clock -> "$valueText ${if (singular) unit.singular else unit.plural}"
        UnitStyle.Short -> "$valueText ${if (singular) unit.shortSingular else unit.shortPlural}"
        UnitStyle.Compact -> "$valueText${unit.compact}"
    }

fun formatMinutesWord(value: Long, style: UnitStyle): String =
    formatUnit(value.toString(), value == 1L, TimeUnit.Minute, style)

fun formatSecondsWord(value: Long, style: UnitStyle): String =
    formatUnit(value.toString(), value == 1L, TimeUnit.Second, style)

fun formatDaysWord(value: Long, style: UnitStyle): String =
    formatUnit(value.toString(), value == 1L, TimeUnit.Day, style)

/**
 * Singular only when the text is exactly "1".
 */
fun formatHoursWord(valueText: String, style: UnitStyle): String =
    formatUnit(valueText, valueText == "1", TimeUnit.Hour, style)

/**
 * Seconds appear only in Clock style and zero units are skipped: 1 day, 0 hours, 5 minutes gives
 * "1 day, 5 minutes" in Long and "1d 5m" in Compact, while all zeros gives "0 minutes".
 */
fun formatBreakdown(parts: DurationParts, style: UnitStyle): String {
    if (style == UnitStyle.Clock) return formatClockStyle(parts)

    val units = buildList {
        if (parts.days != 0L) add(formatDaysWord(parts.days, style))
        if (parts.hours != 0L) add(formatHoursWord(parts.hours.toString(), style))
        // Show minutes if it's non-zero OR if we have no larger units to show
        if (parts.minutes != 0L || isEmpty()) add(formatMinutesWord(parts.minutes, style))
    }

    val separator = when (style) {
        UnitStyle.Compact -> " "
        UnitStyle.Long, UnitStyle.Short -> ", "
        else -> ", "
    }

    return units.joinToString(separator)
}

private fun formatClockStyle(parts: DurationParts): String {
    // Days fold into hours, so 1 day 2 hours 3 minutes 4 seconds gives "26:03:04", and with no
    // hours the result is "03:04".
    val totalHours = parts.days * 24 + parts.hours
    val minutesText = parts.minutes.toString().padStart(2, '0')
    val secondsText = parts.seconds.toString().padStart(2, '0')
    return when {
        totalHours > 0 -> "$totalHours:$minutesText:$secondsText"
        else -> "$minutesText:$secondsText"
    }
}

/**
 * For example, Before with "5 minutes" gives "in 5 minutes".
 */
fun framePhrase(phase: EventPhase, body: String): String = when (phase) {
    EventPhase.Before -> "in $body"
    EventPhase.During -> "started $body ago"
    EventPhase.After -> "ended $body ago"
}
