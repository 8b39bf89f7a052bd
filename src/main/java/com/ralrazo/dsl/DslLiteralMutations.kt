package com.ralrazo.dsl

import com.example.cal.rules.utils.ManualDates
import com.example.cal.rules.utils.splitTopLevel
import kotlinx.datetime.LocalDate

/*
 * Literal inclusion/exclusion mutations on a stored DSL rule string.
 *
 * Mutations go through the ManualDates facade ([ManualDates.split]/[ManualDates.join]).
 * All functions are pure string transforms for a single event's `dslRule`.
 */

/**
 * Returns the rule with [date] ensured as an inclusion literal and any prior
 * exclusion of the date cleared from the manual clauses.
 */
fun addInclusion(rule: String, date: LocalDate): String {
    val iso = date.toString()
    // The last literal naming this date decides its state, and that clause may sit in the pattern.
    // If it is already the inclusion, the rule comes back unchanged.
    if (lastLiteralFor(rule, date) == iso) return rule
    // Drop the matching exclusion, then append the inclusion so it becomes the last literal for
    // the date. Pattern clauses are left untouched.
    return withManualClauses(rule) { clauses -> clauses.filter { it != "!$iso" } + iso }
}

fun addExclusion(rule: String, date: LocalDate): String {
    val iso = date.toString()
    val negIso = "!$iso"
    // This mirrors addInclusion: it returns early if the exclusion is already the date's last
    // literal, and otherwise appends the exclusion after removing the plain date.
    if (lastLiteralFor(rule, date) == negIso) return rule
    return withManualClauses(rule) { clauses -> clauses.filter { it != iso } + negIso }
}

/**
 * Removes any literal mention of [date] (both `YYYY-MM-DD` and `!YYYY-MM-DD`)
 * from the rule, in both parts.
 */
fun removeLiteral(rule: String, date: LocalDate): String {
    val iso = date.toString()
    // Unlike the add functions, this strips the date from both the pattern and the manual clauses.
    val strip: (List<String>) -> List<String> = { clauses -> clauses.filter { it != iso && it != "!$iso" } }
    val parts = ManualDates.split(rule)
    return ManualDates.join(
        strip(splitTopLevel(parts.pattern)).joinToString(", "),
        strip(parts.manualClauses).joinToString(", "),
    )
}

/** Returns the source rule with [date] excluded and the target rule with [date] included. */
fun moveOwnership(from: String, to: String, date: LocalDate): Pair<String, String> =
    addExclusion(from, date) to addInclusion(to, date)

/**
 * Only an exact, un-negated top-level clause counts, in either part. A later `!date` does not make
 * this false.
 */
fun hasLiteralInclusion(rule: String, date: LocalDate): Boolean =
    splitTopLevel(rule).contains(date.toString())

/**
 * The date's current state in [rule]: the last top-level clause naming exactly
 * this date (`YYYY-MM-DD` or `!YYYY-MM-DD`). Pattern entries that merely match
 * the date (`MON`, etc.) are not considered.
 */
private fun lastLiteralFor(rule: String, date: LocalDate): String? {
    val iso = date.toString()
    return splitTopLevel(rule).lastOrNull { it == iso || it == "!$iso" }
}

private fun withManualClauses(rule: String, transform: (List<String>) -> List<String>): String {
    val parts = ManualDates.split(rule)
    // The pattern passes through as is, and only the manual clauses are rewritten.
    return ManualDates.join(parts.pattern, transform(parts.manualClauses).joinToString(", "))
}
