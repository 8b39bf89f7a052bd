package com.example.cal.rules

import com.example.cal.RuleOutput
import com.example.cal.rules.utils.Bounds
import com.example.cal.rules.utils.EndsAfter
import com.example.cal.rules.utils.GroupBounds
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Duration.Companion.hours

/** How a clause acts on what the clauses before it gave. */
enum class ClauseOp {
    /** Adds its occurrences. */
    ADD,

    /** Takes its occurrences away (`!`). */
    SUBTRACT,

    /** Keeps only what it also gives (`LIMIT(…)`). */
    LIMIT,
}

/** One clause of a list: its [op], its [rule] and its text. */
class Clause(val op: ClauseOp, val rule: Rule, val text: String)

/**
 * A list of clauses applied left to right, within [bounds]: the top level of a rule, or a
 * `{…}` group. Cycles inside are phased from the group's start bound when it has one.
 */
class GroupedRule(
    context: RuleContext,
    val clauses: List<Clause>,
    val bounds: Bounds,
    private val text: String,
) : Rule(context) {

    override val isTimed: Boolean get() = clauses.any { it.rule.isTimed }

    /** The day the group starts counting from. */
    private val origin: LocalDate get() = bounds.start ?: context.startDate

    override fun occurrencesBetween(from: LocalDate, to: LocalDate): List<RuleOutput> {
        val counts = bounds.count != null || bounds.duration != null
        var lo = if (counts) origin else maxOf(from, bounds.start ?: from)
        var hi = minOf(to, bounds.end ?: to)
        val stop = durationEnd()
        if (stop != null) hi = minOf(hi, stop.date)
        if (hi < lo) return emptyList()
        var acc = emptyList<RuleOutput>()
        for (clause in clauses) {
            val got = clause.rule.occurrencesBetween(lo, hi)
            acc = when (clause.op) {
                ClauseOp.ADD -> Occurrences.union(acc, got)
                ClauseOp.SUBTRACT -> Occurrences.subtract(acc, got)
                ClauseOp.LIMIT -> Occurrences.intersect(acc, got)
            }
        }
        val startTime = bounds.startTime
        val endTime = bounds.endTime
        acc = acc.filter { o ->
            (bounds.start == null || o.date > bounds.start || (o.date == bounds.start && (startTime == null || o.time == null || o.time >= startTime))) &&
                (bounds.end == null || o.date < bounds.end || (o.date == bounds.end && (endTime == null || o.time == null || o.time <= endTime))) &&
                (stop == null || LocalDateTime(o.date, o.time ?: LocalTime(0, 0)) < stop)
        }
        if (counts && bounds.start == null) acc = acc.filter { it.date >= origin }
        bounds.count?.let { acc = acc.take(it) }
        return acc.filter { it.date in from..to }
    }

    /** The first moment after an `ENDS_AFTER(P…)` length, or null without one. */
    private fun durationEnd(): LocalDateTime? {
        val span = bounds.duration ?: return null
        val begin = LocalDateTime(origin, bounds.startTime ?: LocalTime(0, 0))
        return when (span.unit) {
            EndsAfter.Unit.Hour -> begin.toInstant(TimeZone.UTC).plus(span.amount.hours).toLocalDateTime(TimeZone.UTC)
            EndsAfter.Unit.Day -> LocalDateTime(begin.date.plus(span.amount, DateTimeUnit.DAY), begin.time)
            EndsAfter.Unit.Week -> LocalDateTime(begin.date.plus(span.amount * 7, DateTimeUnit.DAY), begin.time)
            EndsAfter.Unit.Month -> LocalDateTime(begin.date.plus(DatePeriod(months = span.amount)), begin.time)
        }
    }

    override fun ruleToNL(): String {
        val lines = mutableListOf<String>()
        for (clause in clauses) {
            val words = clause.rule.ruleToNL().lines().filter { it.isNotBlank() }
            when (clause.op) {
                ClauseOp.ADD -> lines += words
                ClauseOp.SUBTRACT -> lines += words.joinToString(" and ") { it.removePrefix("on ").removePrefix("On ").replaceFirstChar { c -> c.lowercase() } }
                    .let { "excluding $it" }
                ClauseOp.LIMIT -> lines += words.joinToString(" and ") { it.replaceFirstChar { c -> c.lowercase() } }.let { "only $it" }
            }
        }
        bounds.start?.let { lines += "from ${Words.date(it, context.clock.today())}" }
        bounds.end?.let { lines += "until ${Words.date(it, context.clock.today())}" }
        bounds.count?.let { lines += "for $it ${if (it == 1) "time" else "times"}" }
        bounds.duration?.let { lines += "for ${it.amount} ${it.unit.name.lowercase()}${if (it.amount == 1) "" else "s"}" }
        return lines.joinToString("\n")
    }

    override fun toString(): String = text

    companion object {
        /** Whether [clause] is a `{…}` group, bounded or not. */
        fun matches(clause: String): Boolean = GroupBounds.isGroup(clause)
    }
}

/** Occurrences both [terms] give: `A__&__B`. */
class IntersectionRule(context: RuleContext, val terms: List<Rule>) : Rule(context) {
    override val isTimed: Boolean get() = terms.any { it.isTimed }

    override fun occurrencesBetween(from: LocalDate, to: LocalDate): List<RuleOutput> =
        terms.map { it.occurrencesBetween(from, to) }.reduce { a, b -> Occurrences.intersect(a, b) }

    override fun ruleToNL(): String = terms.joinToString(", ") { it.ruleToNL().replace("\n", ", ") }
        .replaceFirstChar { it.uppercase() }
}

/** Occurrences any of [parts] give: `(Mon.Fri)`, the list inside `LIMIT(…)`. */
class UnionRule(context: RuleContext, val parts: List<Rule>) : Rule(context) {
    override val isTimed: Boolean get() = parts.any { it.isTimed }

    override fun occurrencesBetween(from: LocalDate, to: LocalDate): List<RuleOutput> =
        parts.map { it.occurrencesBetween(from, to) }.fold(emptyList()) { a, b -> Occurrences.union(a, b) }

    override fun ruleToNL(): String = parts.joinToString(" and ") { it.ruleToNL() }
}
