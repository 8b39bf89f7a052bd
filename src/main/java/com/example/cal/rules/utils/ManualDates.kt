package com.example.cal.rules.utils

/**
 * The hand-picked dates of a rule. They follow the pattern after a `;`, as plain
 * (`2026-03-06`) or removed (`!2026-03-06`) date and date-time literals:
 * `Mon, Wed; 2026-03-07, !2026-03-09`.
 */
object ManualDates {
    private const val SEPARATOR = ';'

    /** A rule cut into its [pattern] and its [manual] part. */
    data class Split(val pattern: String, val manual: String) {
        /** The manual part's clauses. */
        val manualClauses: List<String> get() = splitTopLevel(manual)

        /** Whether the rule has hand-picked dates. */
        val hasManual: Boolean get() = manual.isNotBlank()
    }

    fun split(rule: String): Split {
        val at = topLevelSeparator(rule) ?: return Split(rule.trim(), "")
        return Split(rule.substring(0, at).trim(), rule.substring(at + 1).trim())
    }

    /** The rule with [pattern] and the hand-picked dates [manual]. */
    fun join(pattern: String, manual: String): String =
        if (manual.isBlank()) pattern.trim() else "${pattern.trim()}$SEPARATOR ${manual.trim()}".trim()

    /** The rule without its hand-picked dates. */
    fun strip(rule: String): String = split(rule).pattern

    private fun topLevelSeparator(rule: String): Int? {
        var depth = 0
        rule.forEachIndexed { i, c ->
            when (c) {
                '(', '{' -> depth++
                ')', '}' -> if (depth > 0) depth--
                SEPARATOR -> if (depth == 0) return i
            }
        }
        return null
    }
}
