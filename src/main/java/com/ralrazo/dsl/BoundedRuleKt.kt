package com.ralrazo.dsl

import com.example.cal.event.EventEngine
import com.example.cal.rules.GroupedRule
import com.example.cal.rules.SingleDateRule
import com.example.cal.rules.utils.Bounds
import com.example.cal.rules.utils.GroupBounds
import com.example.cal.rules.utils.ManualDates
import com.example.cal.rules.utils.splitTopLevel

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

/**
 * Binds a rule to its range.
 *
 * - Bounds already in the rule win over [start], [end] and [count].
 * - Without a stored end, a stored count keeps the end open.
 * - A manual day outside the rule window is kept: the pattern gets the bound
 *   it falls outside of, and the returned range widens to hold the pick.
 */
fun boundRule(
    rule: String,
    start: LocalDate,
    end: LocalDate?,
    count: Int? = null,
): BoundedRule {
    val manual = ManualDates.split(rule)
    if (isSegmented(manual.pattern)) {
        return boundSegmented(manual.pattern, manual.manual, rule, start, end, count)
    }
    val d = GroupBounds.of(manual.pattern)
    val ds = d.start ?: start
    val de = d.end ?: end.takeIf { d.count == null }
    val limitCount = d.count ?: count
    val core = GroupBounds.unbounded(manual.pattern)
    // A start bound only changes the text when the pattern has something to bound.
    val windowed = GroupBounds.bounded(core, Bounds(start = ds)) != core
    val manuals = pickedDays(rule)
    val earliest = manuals.minOrNull()
    val latest = manuals.maxOrNull()
    // A pick before ds matters only when the pattern has a window; then the start bound is written
    // into the text.
    val coveredLeft = windowed && earliest != null && earliest < ds
    val coveredRight = windowed && de != null && latest != null && latest > de
    val occurrenceEnd = if (limitCount != null && windowed) nthDay(core, ds, limitCount) else null
    // With a count, a pick after the nth occurrence writes the count into the rule text so the
    // range can reach that pick.
    val coveredMid = occurrenceEnd != null && latest != null && latest > occurrenceEnd
    val bounds = Bounds(
        start = ds.takeIf { coveredLeft },
        end = de.takeIf { coveredRight },
        count = limitCount.takeIf { coveredMid },
    )
    val wire = ManualDates.join(GroupBounds.bounded(core, bounds), manual.manual)
    // coveredLeft implies earliest is non-null. Without a window the range starts at the earliest
    // pick, or at ds when there are none.
    val inclusiveStart = if (coveredLeft) earliest!!
    else if (windowed) ds else earliest ?: ds
    // When windowed and no pick lies outside, de is kept as is, even when null.
    val inclusiveEnd = if (coveredRight || coveredMid) latest
    else if (windowed) de
    else de?.let { e -> if (latest != null && latest > e) latest else e }
    return BoundedRule(
        dslRule = wire,
        startDate = inclusiveStart,
        endDate = inclusiveEnd,
        // Once the count is written into the rule text it is not carried again.
        occurrenceLimit = limitCount.takeUnless { coveredMid },
    )
}

/**
 * True when the pattern's bounds can't be put back as a single bound on the
 * whole pattern, i.e. its terms carry their own bounds.
 */
private fun isSegmented(pattern: String): Boolean {
    val bounds = GroupBounds.of(pattern)
    if (bounds.isEmpty()) return false
    val asOne = GroupBounds.bounded(GroupBounds.unbounded(pattern), bounds)
    // Whitespace is ignored so spacing alone never marks a pattern as segmented.
    return asOne.filterNot { it.isWhitespace() } != pattern.filterNot { it.isWhitespace() }
}

/**
 * Each term keeps its own bounds; an unbounded edge of a term is pinned to the
 * given range only when a manual day falls outside that range, and the returned
 * range widens to hold the pick.
 */
private fun boundSegmented(
    pattern: String,
    manual: String,
    rule: String,
    start: LocalDate,
    end: LocalDate?,
    limit: Int?,
): BoundedRule {
    val manuals = pickedDays(rule)
    val earliest = manuals.minOrNull()?.takeIf { it < start }
    // With an open end no pick can fall after it.
    val latest = manuals.maxOrNull()?.takeIf { end != null && it > end }
    // No pick lies outside the range, so the rule is returned unchanged.
    if (earliest == null && latest == null) return BoundedRule(rule, start, end, limit)
    val adjusted = splitTopLevel(pattern).joinToString(", ") { term ->
        if (!takesBounds(term)) {
            term
        } else {
            val b = GroupBounds.of(term)
            val newStart = b.start ?: if (earliest != null) start else null
            // A term with its own count keeps its end open.
            val newEnd = b.end ?: if (latest != null && b.count == null) end else null
            val next = b.copy(start = newStart, end = newEnd)
            // Terms that gain no bound keep their original text.
            if (next == b) term else GroupBounds.bounded(term, next)
        }
    }
    val wire = ManualDates.join(adjusted, manual)
    return BoundedRule(wire, earliest ?: start, latest ?: end, limit)
}

private fun takesBounds(term: String): Boolean =
    GroupedRule.matches(term) ||
        (!term.startsWith("!") && !term.startsWith("LIMIT(") && !SingleDateRule.matches(term))

private fun pickedDays(rule: String): List<LocalDate> =
    splitTopLevel(rule)
        .filter(SingleDateRule::matches)
        .mapNotNull { runCatching { LocalDate.parse(it) }.getOrNull() }

/**
 * The [n]th occurrence of [rule] from [start], searched up to ten years ahead;
 * null when it can't be found.
 */
internal fun nthDay(rule: String, start: LocalDate, n: Int): LocalDate? =
    runCatching {
        // Any failure, or no nth occurrence within ten years, gives null, so no count is written.
        EventEngine("", splitTopLevel(rule), start).nthOccurrence(n, start.plus(10, DateTimeUnit.YEAR))
    }.getOrNull()
