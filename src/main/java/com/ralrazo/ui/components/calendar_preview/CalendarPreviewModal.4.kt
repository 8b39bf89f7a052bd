package com.ralrazo.ui.components.calendar_preview

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.ralrazo.CalendarColors
import com.ralrazo.models.units.Month
import kotlinx.datetime.LocalDate

// ─── CalendarWeekCell ─────────────────────────────────────────────────────────

/**
 * A single weekday column within one calendar row.
 * Handles null padding cells (days that fall outside the month) and multi-disc highlights.
 *
 * @param fillHeight When true the cell fills the full [RowScope] column height.
 */
@Composable
private fun RowScope.CalendarWeekCell(
    colors: CalendarColors,
    month: Month,
    day: Int?,
    today: LocalDate,
    highlightMap: Map<LocalDate, List<CalendarHighlight>>,
    eventColour: Color,
    userSelectedDates: Set<LocalDate>,
    selectedDate: LocalDate,
    onDayTapped: ((LocalDate) -> Unit)?,
    fillHeight: Boolean = false
) {
    // weight(1f) gives every cell in the row an equal share of the width.
    Box(
        modifier = Modifier
            .weight(1f)
            .then(if (fillHeight) Modifier.fillMaxHeight() else Modifier),
        contentAlignment = Alignment.TopStart
    ) {
        // A null day still occupies its weighted slot, so the remaining days stay aligned under
        // their weekday columns.
        if (day != null) {
            // kotlinx-datetime throws if day is not a valid day of this month.
            val date = LocalDate(month.year, month.month, day)
            val isTapped = date in userSelectedDates
            // An empty highlight list counts as not highlighted, so tapping such a date adds it
            // rather than excluding it.
            val inHighlightMap = highlightMap[date]?.isNotEmpty() == true

            // A tap on a highlighted date excludes it; a tap on any other date adds it.
            val tapState = when {
                // An untapped date stays NONE even when highlighted; tapping is what turns a
                // highlight into an exclusion.
                !isTapped      -> DayTapState.NONE
                inHighlightMap -> DayTapState.EXCLUSION
                else           -> DayTapState.ADDITION
            }
            
            val matchingHighlights = highlightMap[date] ?: emptyList()
            val isToday    = date == today
            val isSelected = date == selectedDate

            val stableOnTap = onDayTapped?.let {
                // Keyed on the callback and date so the lambda keeps its identity across
                // recompositions, and PreviewDayCell gets a stable onTap until either changes.
                androidx.compose.runtime.remember(it, date) { { it(date) } }
            }

            PreviewDayCell(
                colors            = colors,
                day               = day,
                matchingHighlights = matchingHighlights,
                tapState          = tapState,
                isToday           = isToday,
                isSelected        = isSelected,
                eventColour       = eventColour,
                onTap             = stableOnTap,
                fillHeight        = fillHeight
            )
        }
    }
}

// ─── PreviewDayCell ───────────────────────────────────────────────────────────

/**
 * A single day cell inside the preview grid.
 * The first matching highlight colours the disc, the second one is shown as a pill.
 *
 * @param fillHeight When true the disc fills the whole slot; otherwise it is a square
 *                   as wide as the slot.
 */
@Composable
private fun PreviewDayCell(
    colors: CalendarColors,
    day: Int,
    matchingHighlights: List<CalendarHighlight>,
    tapState: DayTapState,
    isToday: Boolean,
    isSelected: Boolean,
    eventColour: Color,
    onTap: (() -> Unit)? = null,
    fillHeight: Boolean = false
) {
    val canvasBg = colors.bg
    val primaryDiscColor = if (tapState == DayTapState.ADDITION) {
        eventColour
    } else {
        // Null when no highlight matches, so the disc is drawn without a fill colour.
        matchingHighlights.getOrNull(0)?.let { asDiscOn(it.color, canvasBg) }
    }
    val numLabel = day.toString()
    // Pill only for un-tapped cells when a second highlight exists.
    val singlePill = if (tapState == DayTapState.NONE) {
        // Only the second highlight becomes a pill; a third or later one is never shown.
        matchingHighlights.getOrNull(1)?.let { asDiscOn(it.color, canvasBg) }
    } else {
        null
    }

    // Derive the tap state for DayDisc from the highlight-aware DayTapState.
    val discTapState = when (tapState) {
        DayTapState.ADDITION  -> DayEdit.Added
        DayTapState.EXCLUSION -> DayEdit.Removed
        DayTapState.NONE      -> DayEdit.None
    }

    // Without fillHeight the disc is a square as wide as the column slot.
    DayDisc(
        num           = numLabel,
        colors        = colors,
        color         = primaryDiscColor,
        eventColour   = eventColour,
        size          = if (fillHeight) Modifier.fillMaxSize() else Modifier.fillMaxWidth().aspectRatio(1f),
        pillColor     = singlePill,
        isToday       = isToday,
        isSelected    = isSelected,
        tapState      = discTapState,
        onTap         = onTap,
    )
}

// ─── Helpers ──────────────────────────────────────────────────────────────────

/**
 * Resolves each [CalendarHighlight] for the previous, current and next month
 * into a [HighlightWindow].
 */
private fun buildInitialWindows(
    highlights: List<CalendarHighlight>,
    currentMonth: Month
): Map<CalendarHighlight, HighlightWindow> {
    val prev = currentMonth.previous()
    val next = currentMonth.next()
    // Highlights that are equal as keys collapse into one entry, and the last one wins.
    return highlights.associateWith { h ->
        HighlightWindow(
            previous = h.resolver(prev),
            current = h.resolver(currentMonth),
            next = h.resolver(next),
        )
    }
}
