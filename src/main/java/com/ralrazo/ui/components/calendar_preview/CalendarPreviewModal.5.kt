package com.ralrazo.ui.components.calendar_preview

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import com.ralrazo.CalendarColors
import com.ralrazo.darkSandColors
import com.ralrazo.lightSandColors
import com.ralrazo.localCalendarColors
import com.ralrazo.models.units.Month
import kotlinx.datetime.LocalDate
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Inverts highlight windows into a per-date list. Each list keeps the order of highlights, so
 * overlapping dates list them in input order. Highlights with no window are skipped, and only
 * dates that some highlight covers become keys.
 */
private fun buildHighlightMap(
    highlights: List<CalendarHighlight>,
    windows: Map<CalendarHighlight, HighlightWindow>,
    slot: (HighlightWindow) -> Set<LocalDate>,
): Map<LocalDate, List<CalendarHighlight>> {
    val map = mutableMapOf<LocalDate, MutableList<CalendarHighlight>>()
    highlights.forEach { highlight ->
        windows[highlight]?.let(slot)?.forEach { date ->
            map.getOrPut(date) { mutableListOf() }.add(highlight)
        }
    }
    return map
}

/**
 * Builds [DateOverride]s recording whether each user-selected date matches
 * the rule of any of the given highlights.
 */
private fun buildOverrides(
    highlights: List<CalendarHighlight>,
    userSelectedDates: Set<LocalDate>,
): List<DateOverride> {
    // An empty selection gives an empty list. The resolver runs once per highlight for each date,
    // until one matches.
    return userSelectedDates.map { date ->
        val matchesRule = highlights.any { date in it.resolver(Month(date.month.ordinal + 1, date.year)) }
        DateOverride(date, matchesRule)
    }
}

/** Highlight that marks every date falling on one of the given weekday ordinals. */
private fun weekdayHighlight(label: String, color: Color, vararg days: Int) =
    CalendarHighlight(
        label = label,
        color = color,
        resolver = { month ->
            // Column of each date in the month grid, matched against the weekday ordinals.
            val offset = month.firstWeekdayIndex()
            month.resolveDates { date ->
                val idx = offset + (date.dayOfMonth - 1)
                // idx is the date's column in the month grid. For example, with offset 3, day 5
                // gives idx 7, which is column 0. days must therefore hold column indices 0..6.
                idx % 7 in days
            }
        },
    )

// ── Previews ──────────────────────────────────────────────────────────────────

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
fun CalendarPreviewModal_LightPreview() {
    CalendarPreviewModal(
        colors = lightSandColors,
        customHighlights = listOf(
            weekdayHighlight("Matches rule", lightSandColors.accent, 0, 2, 4),
        ),
        onDismiss = {},
        onConfirm = {},
    )
}

@Preview(showBackground = true, backgroundColor = 0xFF1C1208)
@Composable
fun CalendarPreviewModal_DarkPreview() {
    CalendarPreviewModal(
        colors = darkSandColors,
        customHighlights = listOf(
            weekdayHighlight("Matches rule", darkSandColors.accent, 0, 2, 4),
        ),
        onDismiss = {},
        onConfirm = {},
    )
}

/** Input-mode preview rendered with the given colors provided as the local calendar colors. */
@Composable
private fun InputModePreview(colors: CalendarColors) {
    // Provides the same colors as the parameter, so children that read localCalendarColors render
    // with them too.
    CompositionLocalProvider(localCalendarColors provides colors) {
        CalendarPreviewModal(
            colors = colors,
            customHighlights = emptyList(),
            initialDate = LocalDate(2026, 5, 14),
            onDismiss = {},
            onConfirm = {},
        )
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
fun CalendarPreviewModal_InputModePreview() {
    InputModePreview(lightSandColors)
}

@Preview(showBackground = true, backgroundColor = 0xFF1C1208)
@Composable
fun CalendarPreviewModal_InputModeDarkPreview() {
    InputModePreview(darkSandColors)
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
fun CalendarPreviewModal_OverlapPreview() {
    // Column 0 is in both highlights, so those dates carry two entries and show the overlap.
    CalendarPreviewModal(
        colors = lightSandColors,
        customHighlights = listOf(
            weekdayHighlight("Work days", lightSandColors.accent, 0, 1, 2, 3, 4),
            weekdayHighlight("Bank Holidays", Color(0xFF3F7F3A), 0),
        ),
        initialDate = LocalDate(2026, 11, 13), // Friday
        onDismiss = {},
        onConfirm = {},
    )
}
