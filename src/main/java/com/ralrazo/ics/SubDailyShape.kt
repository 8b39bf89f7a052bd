package com.ralrazo.ics

import com.example.cal.RuleOutput
import com.example.cal.rules.DateTimeLiteralRule
import com.example.cal.rules.SubDailyRule
import com.example.cal.rules.utils.splitTopLevel
import com.example.cal.time.TimeExpression

/**
 * Shape of a rule's sub-daily (time-of-day) part. [of] separates the date-time literal clauses
 * into [single]; the remaining clauses determine the shape.
 */
sealed interface SubDailyShape {
    /** Date-time literal clauses, each paired with whether it is negated. */
    val single: List<Pair<Boolean, RuleOutput>>

    /** A sub-daily interval restricted to the days described by [dayRule]. */
    data class Window(
        val window: TimeExpression.Interval,
        val dayRule: String,
        override val single: List<Pair<Boolean, RuleOutput>>,
    ) : SubDailyShape

    /** A sub-daily chain without any day restriction; all literals in [single] are negated. */
    data class Chain(
        val chain: TimeExpression.Chain,
        override val single: List<Pair<Boolean, RuleOutput>>,
    ) : SubDailyShape

    /** Any rule that cannot be expressed as [Window] or [Chain]. */
    data object Other : SubDailyShape {
        /**
         * Other carries no literals, even when the rule had some.
         */
        override val single: List<Pair<Boolean, RuleOutput>> = emptyList()
    }

    companion object {
        private const val OPERATOR = "__&__"

        /** Classifies [dslRule] into one of the shapes. */
        fun of(dslRule: String): SubDailyShape {
            val clauses = splitTopLevel(dslRule)
            // The "!" is stripped before matching, so negated literals also land in single,
            // flagged true.
            val (literals, rest) = clauses.partition { DateTimeLiteralRule.matches(it.removePrefix("!")) }
            val single = literals.map { 
                val isNegated = it.startsWith("!")
                val rule = it.removePrefix("!")
                isNegated to RuleOutput.parse(rule)
            }
            // A clause counts as timed if any of its operands is sub-daily, whether or not the
            // clause is negated.
            val (timed, overDays) = rest.partition { clause ->
                clause.removePrefix("!").split(OPERATOR).any { SubDailyRule.matches(it.trim()) }
            }
            // Zero or several timed clauses, or a negated one, give Other, since singleOrNull
            // returns null for both counts.
            val sub = timed.singleOrNull()?.takeIf { !it.startsWith("!") } ?: return Other
            // Only negated clauses may appear besides the timed one.
            if (overDays.any { !it.startsWith("!") }) return Other

            // At least one operand matches because this clause was classified as timed; two
            // matching operands give Other.
            val operands = sub.split(OPERATOR).map { it.trim() }
            // Exactly one operand is the sub-daily expression; the others restrict the days.
            val interval = TimeExpression.parse(operands.singleOrNull { SubDailyRule.matches(it) } ?: return Other)
            // Operands "A" and "T" (T sub-daily) with overDays ["!B"] give dayRule "A, !B"; with
            // no day operand it becomes "Day, !B".
            val dayParts = operands.filterNot { SubDailyRule.matches(it) }
            return when (interval) {
                is TimeExpression.Interval -> Window(
                    interval,
                    (dayParts.joinToString(OPERATOR).ifEmpty { "Day" })
                        .let { listOf(it).plus(overDays).joinToString(", ") },
                    single,
                )

                // A chain is only expressible without day restrictions and with negated literals only.
                is TimeExpression.Chain ->
                    if (dayParts.isEmpty() && overDays.isEmpty() && single.all { it.first }) Chain(interval, single)
                    else Other
            }
        }
    }
}
