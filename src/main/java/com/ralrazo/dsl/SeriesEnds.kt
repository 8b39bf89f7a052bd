package com.ralrazo.dsl

import com.example.cal.event.EventEngine
import com.example.cal.rules.utils.splitTopLevel
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

/**
 * Works out whether editing the rule of a bounded series changes where it
 * ends, and bounds the clauses of the new rule accordingly.
 */
object SeriesEnds {

    /** How many years ahead occurrences are searched for. */
    private const val HORIZON_YEARS = 10

    /**
     * The end question an edit from [oldRule] to [newRule] raises, or null
     * when the series' end is unaffected.
     */
    fun question(
        oldRule: String,
        newRule: String,
        start: LocalDate,
        endDate: LocalDate?,
        occurrenceLimit: Int?,
        from: LocalDate,
    ): EndQuestion? {
        val limit = occurrenceLimit
        // A count-limited series ends on its n-th occurrence, so the question arises only if the
        // new rule moves that day.
        val wouldUncover = if (limit != null) {
            // When the old rule yields no n-th occurrence, there is no end to move.
            val current = nthDay(oldRule, start, limit) ?: return null
            val proposed = nthDay(newRule, start, limit)
            if (proposed == current) return null
            EndQuestion.AfterCount(current, days(oldRule, start, from, current).size, proposed)
        } else {
            val current = endDate ?: return null
            // Only days after the current end, up to ten years beyond it, are compared.
            val everThereAfter = current.plus(1, DateTimeUnit.DAY)
            val horizon = current.plus(HORIZON_YEARS, DateTimeUnit.YEAR)
            // Days the new rule adds past the end raise the question; days it only drops do not.
            val added = days(newRule, start, everThereAfter, horizon) -
                days(oldRule, start, everThereAfter, horizon).toSet()
            if (added.isEmpty()) return null
            EndQuestion.OnDate(current)
        }
        return wouldUncover
    }

    /**
     * [newRule] with each non-exclusion clause that also appears in [oldRule]
     * stopped on the day after [end].
     */
    fun moveToRule(oldRule: String, newRule: String, end: LocalDate): String {
        val seen = RuleSegments.of(oldRule).map { it.clause }.toSet()
        val dayAfter = end.plus(1, DateTimeUnit.DAY)
        return RuleSegments.of(newRule)
            .filter { it.clause in seen && !it.isExclusion }
            .map { it.index }
            // Descending, so a stop that grows its clause leaves lower indices valid.
            .sortedDescending()
            .fold(newRule) { rule, index -> RuleSegments.stop(rule, index, dayAfter) }
    }

    /**
     * A rule the engine rejects reads as having no occurrences.
     */
    private fun days(rule: String, start: LocalDate, from: LocalDate, to: LocalDate): List<LocalDate> =
        runCatching {
            EventEngine("", splitTopLevel(rule), start).occurrencesBetween(from, to).sorted()
        }.getOrDefault(emptyList())

    /**
     * Searches up to ten years from start; a rejected rule yields null.
     */
    private fun nthDay(rule: String, start: LocalDate, n: Int): LocalDate? = runCatching {
        EventEngine("", splitTopLevel(rule), start)
            .nthOccurrence(n, start.plus(HORIZON_YEARS, DateTimeUnit.YEAR))
    }.getOrNull()
}
