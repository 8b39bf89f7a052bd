package com.ralrazo.nl.draft

import kotlinx.datetime.LocalTime

// The value of the model's `time` for "no time of day was said".
private const val INHERIT = "INHERIT"

private const val MINUTES_PER_HOUR = 60

private const val MINUTES_PER_DAY = 24 * MINUTES_PER_HOUR

/**
 * The model's `time` field as a time of day. `null` means "inherited"
 * (`INHERIT`), or, together with a caveat, that the field could not be
 * used.
 */
fun readTimeField(expression: String, caveats: MutableList<String>): LocalTime? {
    val field = expression.trim()

    // These checks run before the `INHERIT` and literal checks so that such fields get their own
    // caveat instead of the generic one.
    if (SOLAR.containsMatchIn(field)) {
        return refuse(caveats, "I can't set a time from sunrise or sunset yet, so the time is blank.")
    }
    if (field.contains("__IN__")) {
        return refuse(caveats, "I can't set a time in another time zone yet, so the time is blank.")
    }
    // Unlike a refusal, an inherited time returns null without a caveat.
    if (field == INHERIT) return null

    val match = LITERAL.matchEntire(field)
        ?: return refuse(caveats, "I couldn't read the time \"$field\", so it is blank.")

    // For example, "09:15-P30Minute" gives 555 - 30 = 525, which is 08:45. "23:30+P1Hour" gives
    // 1470, which the range check below refuses.
    val minutes = match.groupValues[1].toInt() * MINUTES_PER_HOUR +
        match.groupValues[2].toInt() +
        shiftMinutes(match.groupValues[3])

    // A shift that carries the time across midnight would land on another day.
    if (minutes !in 0 until MINUTES_PER_DAY) {
        return refuse(caveats, "That time would fall on a different day, so I left it blank.")
    }

    return LocalTime(minutes / MINUTES_PER_HOUR, minutes % MINUTES_PER_HOUR)
}

/**
 * The sum of shifts such as `+P1Hour` or `-P30Minute`, in minutes.
 */
private fun shiftMinutes(shifts: String): Int =
    SHIFT.findAll(shifts).sumOf { match ->
        val sign = if (match.groupValues[1] == "-") -1 else 1
        // The regex only allows `Hour` or `Minute`, so anything that is not `Hour` counts as
        // minutes.
        val unit = if (match.groupValues[3] == "Hour") MINUTES_PER_HOUR else 1
        sign * match.groupValues[2].toInt() * unit
    }

private fun refuse(caveats: MutableList<String>, caveat: String): LocalTime? {
    caveats += caveat
    return null
}

private val SOLAR = Regex("SUNRISE|SUNSET")

/**
 * Hours must be two digits from 00 to 23, and `matchEntire` rejects forms like "9:00".
 */
private val LITERAL = Regex("([01]\\d|2[0-3]):([0-5]\\d)((?:[+-]P\\d+(?:Hour|Minute))*)")

private val SHIFT = Regex("([+-])P(\\d+)(Hour|Minute)")
