package com.ralrazo.ui.screens.event_group

import com.example.cal.rules.utils.ManualDates

import kotlinx.datetime.LocalDate

/** A rota rule as its editable parts: the shifts pattern plus the added and
 *  excluded dates. */
data class RuleParts(
    val pattern: List<String>,
    val additions: Set<LocalDate>,
    val exclusions: Set<LocalDate>,
) {
    /** The rule string: the pattern joined with the sorted additions and the
     *  sorted exclusions (prefixed with "!"). */
    fun join(): String {
        val parts = buildList {
            add(pattern.joinToString(", "))
            // Sorting makes the string independent of the sets' iteration order, so equal parts
            // always join the same.
            additions.sorted().forEach { add(it.toString()) }
            exclusions.sorted().forEach { add("!$it") }
        }
        // The pattern is always added first, so first() never throws, even with an empty pattern.
        return ManualDates.join(parts.first(), parts.drop(1).joinToString(", "))
    }
}
