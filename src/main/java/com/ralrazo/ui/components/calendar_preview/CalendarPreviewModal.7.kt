package com.ralrazo.ui.components.calendar_preview

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.ralrazo.CalendarColors
import com.ralrazo.models.units.Month
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate

@Composable
private fun BoxWithConstraintsScope.CalendarPreviewMonthPagerContent(
    fillHeight: Boolean,
    previewMonth: Month,
    prevHighlightMap: Map<Month, List<CalendarHighlight>>,
    nextHighlightMap: Map<Month, List<CalendarHighlight>>,
    currHighlightMap: Map<Month, List<CalendarHighlight>>,
    colors: CalendarColors,
    today: LocalDate,
    eventColour: Long,
    userSelectedDates: Set<LocalDate>,
    selectedDate: LocalDate,
    onDayTapped: (LocalDate) -> Unit,
) {
    // Fill the available space when fillHeight is set; otherwise size the grid
    // to six rows of cells that are one seventh of the width tall.
    val pagerModifier = when {
        fillHeight -> Modifier.fillMaxSize()
        else -> {
            val cellHeight = maxWidth / 7
            Modifier.height(cellHeight * 6)
        }
    }

    // A later month slides in from the right and pushes the old one left. An earlier or equal
    // month slides the opposite way.
    AnimatedContent(
        targetState = previewMonth,
        modifier = pagerModifier,
        transitionSpec = { if (targetState.isAfter(initialState)) slideInHorizontally { it } togetherWith slideOutHorizontally { -it } else slideInHorizontally { -it } togetherWith slideOutHorizontally { it } },
        label = "calendar_preview_month",
    ) { targetMonth ->
        val targetHighlightMap = when (targetMonth) {
            // The content lambda also runs for the outgoing month during a slide, so pick the map
            // by how targetMonth relates to previewMonth. After a step forward, the outgoing month
            // is previewMonth.previous() and uses prevHighlightMap. A jump of more than one month
            // falls back to currHighlightMap.
            previewMonth.previous() -> prevHighlightMap
            previewMonth.next() -> nextHighlightMap
            else -> currHighlightMap
        }

        PreviewCalendarGrid_mxsUjTo(
            colors = colors,
            month = targetMonth,
            today = today,
            highlightMap = targetHighlightMap,
            eventColour = eventColour,
            userSelectedDates = userSelectedDates,
            selectedDate = selectedDate,
            onDayTapped = onDayTapped,
            fillHeight = fillHeight,
        )
    }
}

/**
 * Ordinals are DayOfWeek.ordinal values, with MONDAY as 0. For example, ordinals 0, 2 and 4 give
 * every Monday, Wednesday and Friday of the month. Empty ordinals give an empty set.
 */
private fun matchingWeekdayDays(ordinals: IntArray, month: Month): Set<LocalDate> {
    val lastDay = month.lastDay()
    return (1..lastDay.day).map { LocalDate(month.year, month.month, it) }
        .filter { date -> date.dayOfWeek.ordinal in ordinals }
        .toSet()
}

// ── Preview: Input mode ──────────────────────────────────────────────────────

@Composable
private fun InputModePreviewContent(colors: CalendarColors) {
    // remember keeps the same lambda instances across recompositions, so the modal does not see
    // new callbacks on each pass.
    val onDismiss = remember { { } }
    val onConfirm = remember { { } }
    val onConfirmWithOverrides = remember { { _: List<LocalDate> -> } }
    CalendarPreviewModal(
        colors = colors,
        highlights = listOf(
            weekdayHighlight_bw27NRU("Matches rule", colors.accent_0d7_KjU,
                DayOfWeek.MONDAY.ordinal,
                DayOfWeek.WEDNESDAY.ordinal,
                DayOfWeek.FRIDAY.ordinal,
            ),
        ),
        selectedDate = LocalDate(2026, 11, 13),
        initialSelectedDates = setOf(
            LocalDate(2026, 11, 17),
            LocalDate(2026, 11, 20),
        ),
        onDismiss = onDismiss,
        onConfirm = onConfirm,
        onConfirmWithOverrides = onConfirmWithOverrides,
    )
}
