package com.ralrazo.ui.components.calendar_preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.ralrazo.CalendarColors
import com.ralrazo.models.units.Month
import kotlinx.datetime.LocalDate

// Weekday header above a swipeable month grid; swiping moves to the previous or next month.
@Composable
private fun CalendarPreviewMonthPager(
    colors:               CalendarColors,
    previewMonth:         Month,
    today:                LocalDate,
    prevHighlightMap:     Map<LocalDate, List<CalendarHighlight>>,
    currHighlightMap:     Map<LocalDate, List<CalendarHighlight>>,
    nextHighlightMap:     Map<LocalDate, List<CalendarHighlight>>,
    eventColour:          Color,
    userSelectedDates:    Set<LocalDate>,
    selectedDate:         LocalDate,
    onDayTapped:          (LocalDate) -> Unit,
    onPreviousMonth:      () -> Unit,
    onNextMonth:          () -> Unit,
    modifier:             Modifier = Modifier,
    fillHeight:           Boolean  = false,
) {
    Column(
        modifier            = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SharedCalendarWeekdayHeader(colors)

        // Only the grid takes the swipe gesture and, with fillHeight, the Column's leftover
        // height; the weekday header keeps its own size.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (fillHeight) Modifier.weight(1f) else Modifier)
                .calendarSwipeModifier(onPreviousMonth, onNextMonth),
        ) {
            CalendarPreviewMonthPagerContent(
                fillHeight = fillHeight,
                previewMonth = previewMonth,
                prevHighlightMap = prevHighlightMap,
                nextHighlightMap = nextHighlightMap,
                currHighlightMap = currHighlightMap,
                colors = colors,
                today = today,
                eventColour = eventColour,
                userSelectedDates = userSelectedDates,
                selectedDate = selectedDate,
                onDayTapped = onDayTapped,
                this@BoxWithConstraints,
            )
        }
    }
}

/** Mark colour: the first highlight's colour (or the accent when there is none) as a disc on the page background. */
private fun eventMarkColour(
    highlights: List<CalendarHighlight>,
    colors: CalendarColors,
): Color = (highlights.firstOrNull()?.color ?: colors.accent).asDiscOn(colors.bg)

// ── Legend ────────────────────────────────────────────────────────────────────

private fun overlapEntries(
    highlights: List<CalendarHighlight>,
    currHighlightMap: Map<LocalDate, List<CalendarHighlight>>,
    page: Color,
): List<LegendEntry> = buildList {
    // Each unordered pair is visited once, in the order the highlights are listed, so three
    // highlights give at most three pair entries.
    for (i in highlights.indices) {
        for (j in i + 1 until highlights.size) {
            val a = highlights[i]
            val b = highlights[j]
            // Overlap is judged only from the current month's map, so a pair that shares days only
            // in the neighbouring months gets no entry.
            val overlaps = currHighlightMap.values.any { list ->
                a in list && b in list
            }
            if (overlaps) {
                add(
                    LegendEntry(
                        label = "${a.label} & ${b.label}",
                        color = a.color.asDiscOn(page),
                        colorTwo = b.color.asDiscOn(page),
                    )
                )
            }
        }
    }
}

private fun buildLegendEntries(
    colors: CalendarColors,
    highlights: List<CalendarHighlight>,
    currHighlightMap: Map<LocalDate, List<CalendarHighlight>>,
    today: LocalDate,
    selectedDate: LocalDate?,
): List<LegendEntry> = buildList {
    val page = colors.bg
    // One plain entry per highlight comes first, then the overlap pairs.
    for (h in highlights) {
        add(LegendEntry(label = h.label, color = h.color.asDiscOn(page)))
    }

    // ── Overlap entries ──
    addAll(overlapEntries(highlights, currHighlightMap, page))

    // Worked out once and shared by whichever of the two closing entries is added.
    val eventMarkColour = eventMarkColour(highlights, colors)

    // A selected date replaces the Today entry; the two are never both listed.
    if (selectedDate != null) {
        add(
            LegendEntry(
                label = "This Occurrence",
                color = currHighlightMap[selectedDate]?.firstOrNull()?.color?.asDiscOn(page),
                eventMarkColor = eventMarkColour,
                eventMarkLabel = selectedDate.day.toString(),
                isSelectedStyle = true,
            )
        )
    } else {
        add(
            LegendEntry(
                label = "Today",
                isTodayStyle = true,
                eventMarkColor = eventMarkColour,
                eventMarkLabel = today.day.toString(),
            )
        )
    }
}
