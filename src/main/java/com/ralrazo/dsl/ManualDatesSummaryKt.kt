@file:JvmName("ManualDatesSummaryKt")

package com.ralrazo.dsl

import com.example.cal.rules.utils.ManualDates
import com.example.cal.rules.utils.splitTopLevel

/**
 * Computes the manual-dates summary for a rule, or `null` if there are no
 * manually-set dates at all (inclusions and exclusions both count). Uses the
 * manual clauses when the rule has a manual part, otherwise all top-level
 * clauses of the rule. Clauses starting with `!` count as removed.
 */
fun manualDatesSummary(manualDsl: String): ManualDatesSummary? {
    val parts = ManualDates.split(manualDsl)
    // Without a manual part, every top-level clause is counted, whether or not it is a date.
    val dateTokens = if (parts.hasManual) parts.manualClauses else splitTopLevel(manualDsl)
    if (dateTokens.isEmpty()) return null
    // For example, 5 tokens with 2 starting with "!" give added 3, removed 2.
    val removed = dateTokens.count { it.startsWith("!") }
    return ManualDatesSummary(added = dateTokens.size - removed, removed = removed)
}

/**
 * The repeat-field summary text for [dslRule]:
 *
 * - **Pattern present**: the natural-language description of the pattern via
 *   [ruleToNl], falling back to the pattern itself if that fails or is blank.
 * - **No pattern, manual dates present**: the [ManualDatesSummary.line].
 * - **Neither**: empty.
 */
fun repeatSummaryLine(dslRule: String, ruleToNl: (String) -> String): String {
    val parts = ManualDates.split(dslRule)
    if (parts.pattern.isNotBlank()) {
        // Any exception from ruleToNl becomes "", which then falls back to the raw pattern.
        val sequence = runCatching { ruleToNl(parts.pattern) }.getOrDefault("")
        return sequence.ifBlank { parts.pattern }
    }
    // Only the manual part is passed, and it is split again inside manualDatesSummary.
    return manualDatesSummary(parts.manual)?.line ?: ""
}
