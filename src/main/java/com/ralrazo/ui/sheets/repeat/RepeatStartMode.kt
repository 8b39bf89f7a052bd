package com.ralrazo.ui.sheets.repeat

import com.example.cal.rules.utils.splitTopLevel

private val StartDateFiringRule = Regex("^(Day|Weekly|Monthly|Yearly)\\d*$")
/**
 * The interval digits are required after the day token, and group 2 holds them: "Mon2" gives "2".
 */
private val PhasedByIntervalRule = Regex("^(Mon|Tue|Wed|Thu|Fri|Sat|Sun|WD|WE)(\\d+)$")

/**
 * [StartMode.ON] when the rule has no clauses or any clause fires on the start date itself,
 * [StartMode.AFTER] otherwise.
 */
fun startModeFor(dsl: String): StartMode {
    val clauses = ruleClauses(dsl)
    // A rule made only of exclusions has no clauses left, so it counts as ON.
    val onStart = clauses.isEmpty() || clauses.any { firesOnStartDate(it) }
    return if (onStart) StartMode.ON else StartMode.AFTER
}

/**
 * True when the rule has no clauses, or when any clause either fires on the start date itself or
 * is a weekday cadence with an interval of two or more counted from it.
 */
fun phasesFromStartDate(dsl: String): Boolean {
    val clauses = ruleClauses(dsl)
    if (clauses.isEmpty()) return true
    return clauses.any { clause ->
        firesOnStartDate(clause) || isPhasedByInterval(clause)
    }
}

private fun firesOnStartDate(clause: String): Boolean = StartDateFiringRule.matches(clause)

private fun isPhasedByInterval(clause: String): Boolean {
    val interval = PhasedByIntervalRule.matchEntire(clause)?.groupValues?.get(2) ?: return false
    // Digits that overflow Int become 0, so they aren't phased, and neither is "Mon1".
    return (interval.toIntOrNull() ?: 0) >= 2
}

// Exclusion clauses ("!...") don't take part in start-date decisions.
private fun ruleClauses(dsl: String): List<String> =
    splitTopLevel(dsl).filter { !it.startsWith("!") }
