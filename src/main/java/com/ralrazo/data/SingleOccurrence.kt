package com.ralrazo.data

import com.example.cal.RuleOutput
import com.example.cal.rules.utils.splitTopLevel

/**
 * The one occurrence this rule names, when the whole rule is a single date or date-time
 * ("2026-03-05", "2026-03-05T09:00"), as a single-instance copy's rule is; else null.
 */
fun String.singleOccurrenceIn(): RuleOutput? =
    splitTopLevel(this).singleOrNull()?.let { RuleOutput.parseOrNull(it) }
