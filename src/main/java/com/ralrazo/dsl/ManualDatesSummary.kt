package com.ralrazo.dsl

/**
 * Counts of manually-set dates in an event's rule, for the repeat-field
 * summary line. Produced by [manualDatesSummary]; see [line] for the display
 * string.
 */
data class ManualDatesSummary(
    val added: Int,
    val removed: Int,
) {
    val total: Int get() = added + removed

    /**
     * E.g. "3 added, 2 removed"; zero counts are left out.
     */
    val changes: String
        get() {
            val parts = buildList {
                if (added > 0) add("$added added")
                if (removed > 0) add("$removed removed")
            }
            return parts.joinToString(", ")
        }

    /**
     * The display string, e.g. "5 dates set by hand · 3 added, 2 removed",
     * with singular/plural ("1 date"/"2 dates").
     */
    val line: String
        get() {
            // Only a total of exactly 1 is singular; 0 reads "0 dates".
            val dateWord = if (total == 1) "date" else "dates"
            // If both counts are zero, `changes` is empty and the line ends at the separator.
            return "$total $dateWord set by hand · $changes"
        }
}
