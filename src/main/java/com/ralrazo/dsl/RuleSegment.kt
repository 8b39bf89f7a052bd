package com.ralrazo.dsl

import com.example.cal.rules.SingleDateRule
import com.example.cal.rules.utils.Bounds

/**
 * One parsed clause of a rule, at position [index] in the source rule.
 */
data class RuleSegment(
    /** Zero-based position of the clause in the source rule. */
    val index: Int,
    /** The clause as written, e.g. `!LIMIT(2.Thu@17)`. */
    val clause: String,
    /** The clause's body. */
    val body: String,
    /** True when the clause subtracts rather than adds occurrences. */
    val isExclusion: Boolean,
    val bounds: Bounds,
) {
    /**
     * True when the body is a `LIMIT(…)` clause, or, ignoring a leading `!`,
     * a single date as recognised by [SingleDateRule].
     */
    val isFixed: Boolean
        get() = isLimit(body) || SingleDateRule.matches(body.removePrefix("!"))
}
