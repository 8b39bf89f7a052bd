package com.ralrazo.dsl

private val WEEKDAY_TOKENS = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

// A weekday token, optionally followed by digits. `WD`, `WE` and `Day` name
// several weekdays at once and are handled separately.
private val WEEKDAY_CLAUSE = Regex("^(${WEEKDAY_TOKENS.joinToString("|")})\\d*$")
private val WORKING_DAYS = setOf(0, 1, 2, 3, 4)
private val WEEKEND = setOf(5, 6)
private val EVERY_DAY = (0..6).toSet()

/**
 * The weekdays a [dsl] rule occurs on, as `0=Mon … 6=Sun`.
 *
 * Clauses are separated by commas, and a leading `!` makes a clause
 * subtract its weekdays from those collected so far.
 */
fun ruleWeekdays(dsl: String): Set<Int> =
    dsl.split(",").map { it.trim() }.fold(emptySet<Int>()) { days, clause ->
        val excluded = clause.startsWith("!")
        // Clauses apply left to right, so "WD,!Fri" gives {0,1,2,3} but "!Fri,WD" gives all of 0
        // to 4.
        val named = weekdaysNamedBy(clause.removePrefix("!"))
        if (excluded) days - named else days + named
    }

/** The weekdays a single clause names, with no exclusion marker. */
private fun weekdaysNamedBy(clause: String): Set<Int> = when {
    // Any other clause, such as LIMIT(…), names no weekdays, so it neither adds nor removes any.
    clause == "WD" -> WORKING_DAYS
    clause == "WE" -> WEEKEND
    clause == "Day" -> EVERY_DAY
    // Trailing digits are dropped before lookup, so "Thu17" names 3.
    WEEKDAY_CLAUSE.matches(clause) -> setOf(WEEKDAY_TOKENS.indexOf(clause.take(3)))
    else -> emptySet()
}
