/*
 * Wraps the rule's occurrence dates in one remembered "Matches rule" highlight, whose lambda picks
 * out the dates inside a requested month.
 */
package com.ralrazo.ui.components.calendar_preview

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.ralrazo.models.units.Month
import kotlinx.datetime.LocalDate

@Composable
internal fun rememberRuleHighlights(
    allOccurrences: List<LocalDate>,
    accentColor: Color
): List<CalendarHighlight> {
    // Recomputed only when the dates or the accent colour change, and no dates means no highlight.
    return remember(allOccurrences, accentColor) {
        if (allOccurrences.isEmpty()) emptyList()
        else listOf(
            CalendarHighlight(
                "Matches rule",
                accentColor,
                { filterOccurrences(allOccurrences, it) }
            )
        )
    }
}

/**
 * Year and month number must both match, so January 2024 excludes January 2025 dates.
 */
private fun filterOccurrences(allOccurrences: List<LocalDate>, month: Month): Set<LocalDate> =
    allOccurrences.filter { it.year == month.year && it.monthNumber == month.month }.toSet()
