package com.ralrazo.ui.screens.base_event

import com.ralrazo.MONTH_NAMES
import com.ralrazo.data_classes.Duration
import com.ralrazo.ui.new_event.formatClock
import com.example.cal.RuleOutput
import kotlinx.datetime.LocalDate
import kotlinx.datetime.number

internal fun LocalDate.formatOccurrence(): String {
    val dayName = dayOfWeek.name.lowercase().replaceFirstChar { it.uppercase() }
    // MONTH_NAMES is zero-based, while month.number runs 1 to 12, so March (3) reads index 2.
    val monthName = MONTH_NAMES[month.number - 1]
    return "$dayName, $day $monthName $year"
}

internal fun LocalDate.formatOccurrenceShort(): String {
    // kotlinx.datetime orders DayOfWeek Monday first, so ordinal 0 is Monday. This list must keep
    // that order.
    val day  = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")[dayOfWeek.ordinal]
    val mon  = MONTH_NAMES[month.number - 1].take(3)
    return "$day, ${this.day} $mon"
}

internal fun RuleOutput.formatOccurrenceShort(): String {
    val base = date.formatOccurrenceShort()
    // With no time, only the date is shown, e.g. "Mon, 3 Mar". With a time, the clock is appended
    // after "at".
    return time?.let { t ->
        "$base at ${formatClock(t)}"
    } ?: base
}

/** `Mon, 27 Jul`: the short occurrence label, as a plain function for callers outside this file. */
@JvmName("formatOccurrenceShortOf")
fun formatOccurrenceShort(date: LocalDate): String = date.formatOccurrenceShort()

/** The short occurrence label, with the clock appended when the occurrence has a time. */
@JvmName("formatOccurrenceShortAt")
fun formatOccurrenceShort(at: RuleOutput): String = at.formatOccurrenceShort()

/**
 * Renders a [Duration] as readable text: "45 min", "1 hour", "1 day 2 hours".
 * Picks the largest 1–2 nonzero units rather than dumping every unit.
 */
internal fun Duration.toDisplayString(): String {
    return buildList {
        if (days    > 0) add(plural(days,    "day"))
        if (hours   > 0) add(plural(hours,   "hour"))
        if (minutes > 0) add("$minutes min")
    }.take(2).ifEmpty { listOf("0 min") }.joinToString(" ")
}

private fun plural(value: Int, unit: String) = "$value $unit${if (value == 1) "" else "s"}"
