package com.ralrazo.ui.components.calendar_preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ralrazo.CalendarColors
import com.ralrazo.models.units.Month
import kotlinx.datetime.LocalDate

/**
 * Weekday header above a swipeable month grid in which the user can add or remove event dates.
 */
@Composable
private fun EditableCalendarPager(
    colors: CalendarColors,
    schedules: List<ScheduleInfo>,
    previewMonth: Month,
    today: LocalDate,
    occurrence: LocalDate,
    ownershipMapForMonth: (Month, List<ScheduleInfo>) -> Map<LocalDate, String>,
    tapStateOf: (LocalDate) -> EditTap,
    onDayTapped: (LocalDate) -> Unit,
    onPreviousMonth: () -> Unit,
    onNextMonth: () -> Unit,
    modifier: Modifier = Modifier,
    // fillHeight gives the pager the remaining height of the column.
    fillHeight: Boolean = false,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // The header sits outside the swipe area, so only swipes on the grid change the month.
        SharedCalendarWeekdayHeader(colors)
        // calendarSwipeModifier wires up horizontal month navigation for the editable grid.
        // When fillHeight is true, weight(1f) lets the pager take the height the column leaves.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (fillHeight) Modifier.weight(1f) else Modifier)
                .calendarSwipeModifier(onPreviousMonth, onNextMonth),
        ) {
            // Keep the inner content at least as tall as the pager's minimum height.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(
                        if (fillHeight) Modifier.heightIn(min = minHeight)
                        else Modifier
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Keying on previewMonth discards the grid's remembered state when the month
                // changes, so a new month never reuses the previous month's ownership map or grid
                // state.
                key(previewMonth) {
                    // Recomputed only when the month or the schedule list changes, not when a tap
                    // changes the tap state and the dot lists recompose.
                    val ownershipMap = remember(previewMonth, schedules) {
                        ownershipMapForMonth(previewMonth, schedules)
                    }
                    // Only dates on or after today accept taps; earlier dates still show their
                    // dots. Each date's dots combine the occurrence, its current tap state and its
                    // owner from the map above.
                    MonthCalendarGrid(
                        modifier = Modifier
                            .size(EditGridFrameWidth, EditGridFrameHeight)
                            .padding(vertical = EditGridVerticalPadding),
                        referenceMonth = previewMonth,
                        today = today,
                        style = CalendarGridStyle.Editing,
                        density = CalendarGridDensity.Spacious,
                        dotListProvider = { date ->
                            buildEditDotList(
                                date = date,
                                occurrence = occurrence,
                                tapStateOf = tapStateOf,
                                palette = colors,
                                ownershipMap = ownershipMap,
                            )
                        },
                        isSelectableDate = { date ->
                            date >= today
                        },
                        onDateTapped = onDayTapped,
                    )
                }
            }
        }
    }
}
