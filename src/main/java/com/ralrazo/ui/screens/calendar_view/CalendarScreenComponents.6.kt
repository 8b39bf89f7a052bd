/*
 * Lays out one calendar month as weekday headers above a column of week rows, each row stacking
 * day cells under an event lane overlay. The month's dates are computed once per month and cut
 * into weeks of seven. Each week gets a lane layout built from the visible events that fall
 * between its first and last date. Row height comes from evenRowHeightDp when that returns a
 * value, otherwise from the week's own lane layout height. Previous and next month navigation is
 * offered as accessibility actions on the whole grid.
 */
package com.ralrazo.ui.screens.calendar_view

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.CalendarState
import com.ralrazo.DAY_HEADERS
import com.ralrazo.DAY_HEADERS_SHORT
import com.ralrazo.models.units.Month
import com.ralrazo.ui.a11y.a11yActions
import com.ralrazo.ui.calendar.EventOverlay
import com.ralrazo.ui.colours.TagFilterState
import com.ralrazo.ui.layout.clampedDensity
import com.ralrazo.ui.layout.isLargeTextScale
import kotlinx.datetime.LocalDate

/**
 * Draws the grid for month; taps on a day, an event or a navigation action go back through the
 * callbacks, and the grid holds no selection state itself.
 */
@Composable
fun CalendarGrid(
    month: Month,
    state: CalendarState,
    colors: CalendarColors,
    filterState: TagFilterState,
    tagFilterColours: Map<String, Color>,
    visibleMonthEvents: List<EventInstance>,
    modifier: Modifier = Modifier,
    onEventClick: (EventInstance) -> Unit,
    onNextMonth: () -> Unit,
    onPreviousMonth: () -> Unit,
    onDayClick: (LocalDate) -> Unit = {},
) {
    val density = LocalDensity.current
    val inter = FontFamily.InterDisplay

    // Compute the day grid once per month and split it into weeks.
    val daysInMonth = remember(month) { daysInCalendarMonth(month) }
    // With 35 dates this gives five weeks and with 42 it gives six; weekRows and the row loop both
    // follow this list, so their indices line up.
    val weekDates = remember(daysInMonth) { daysInMonth.chunked(7) }

    // Kept across recompositions and passed with the week count to evenRowHeightDp.
    var containerHeightPx by remember { mutableIntStateOf(0) }
    // The minimum row height in pixels for the current density; it is a key of weekRows, so a
    // density change rebuilds the lane layouts.
    val rowHeightPx = with(density) { CALENDAR_MIN_ROW_HEIGHT_DP.dp.toPx() }
    val evenRowHeight = evenRowHeightDp(containerHeightPx, weekDates.size, density)
    // Per-week lane layouts, remembered across recompositions.
    val weekRows = remember(weekDates, rowHeightPx, visibleMonthEvents) {
        // A week's first and last dates bound which visible events go into that week's lane
        // layout.
        weekDates.map { week ->
            val weekStart = week.first()
            val weekEnd = week.last()
            weekRowLayout(
                eventsInWeek(visibleMonthEvents, weekStart, weekEnd), weekStart, weekEnd, rowHeightPx,
            )
        }
    }

    // Month navigation is also exposed as accessibility actions.
    Column(
        Modifier
            .fillMaxWidth()
            .a11yActions("Next Month" to onNextMonth, "Previous Month" to onPreviousMonth),
    ) {
        val largeText = isLargeTextScale()
        // At a large text scale the shorter header labels are used so they fit their columns.
        val headers = if (largeText) DAY_HEADERS_SHORT else DAY_HEADERS
        // Weekday headers at a capped text scale.
        CompositionLocalProvider(LocalDensity provides clampedDensity(density, 1.2f)) {
            // Each header has weight 1f, like each day cell below, so the labels line up with the
            // day columns.
            Row(Modifier.fillMaxWidth()) {
                headers.forEach { day ->
                    Text(
                        text = day,
                        style = TextStyle(
                            fontFamily = inter, fontSize = 11.sp, fontWeight = FontWeight.Medium,
                            letterSpacing = 0.8.sp,
                        ),
                        color = colors.textMuted, textAlign = TextAlign.Center,
                        modifier = Modifier.weight(1f).padding(vertical = 6.dp),
                    )
                }
            }
        }

        Spacer(Modifier.height(4.dp))

        Column {
            weekDates.forEachIndexed { weekIndex, week ->
                HorizontalDivider(thickness = 0.5.dp, color = colors.divider)
                // Use the even row height when it is known, else the week's own lane height.
                val weekHeight = evenRowHeight ?: weekRows[weekIndex].heightDp.dp
                // The Box takes its size from the day row, and matchParentSize stretches the
                // overlay to exactly that area.
                Box(Modifier.fillMaxWidth()) {
                    Row(Modifier.fillMaxWidth()) {
                        week.forEach { date ->
                            val inCurrentMonth = date.year == month.year && date.monthNumber == month.month
                            DayCell(
                                date = date,
                                dayNumber = if (inCurrentMonth) date.dayOfMonth else null,
                                state = state,
                                eventCount = eventCountOn(visibleMonthEvents, date),
                                modifier = Modifier.weight(1f).heightIn(min = weekHeight),
                                onClick = remember(onDayClick, date) { { onDayClick(date) } },
                            )
                        }
                    }
                    // The week-row lane overlay drawn over the day cells.
                    EventOverlay(
                        weekRow = weekRows[weekIndex],
                        onEventClick = onEventClick,
                        modifier = Modifier.matchParentSize(),
                        filterState = filterState,
                        tagColours = tagFilterColours,
                        weekDates = week,
                    )
                }
            }
        }
    }
}

/**
 * Counts only exact date matches and scans the whole list once for each cell, so a date with no
 * events gives 0.
 */
private fun eventCountOn(visibleMonthEvents: List<EventInstance>, date: LocalDate): Int =
    visibleMonthEvents.count { it.date == date }
