/*
 * Rewrites DSL with RuleSpelling.modernise, or returns it unchanged when enabled is false.
 */
package com.ralrazo.seq2seq

import com.example.cal.rules.utils.RuleSpelling

object NlRuleSpelling {

    fun respell(dsl: String, enabled: Boolean = true): String =
        if (enabled) RuleSpelling.modernise(dsl) else dsl
}
