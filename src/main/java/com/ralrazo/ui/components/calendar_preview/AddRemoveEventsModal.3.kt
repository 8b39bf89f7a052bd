package com.ralrazo.ui.components.calendar_preview

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.ralrazo.CalendarColors
import com.ralrazo.models.units.Month
import kotlinx.datetime.LocalDate

// Lays the month out as rows of seven editable day cells.
@Composable
private fun EditableCalendarGrid(
    colors: CalendarColors,
    schedules: List<ScheduleInfo>,
    month: Month,
    today: LocalDate,
    occurrence: LocalDate,
    ownershipMap: Map<LocalDate, String>,
    tapStateOf: (LocalDate) -> EditTap,
    onDayTapped: (LocalDate) -> Unit,
    fillHeight: Boolean = false
) {
    val cells = buildCalendarGridCells(month)
    // Rebuilt only when the schedules list changes, so recomposition doesn't redo the id lookup
    // for every cell.
    val scheduleById = remember(schedules) {
        schedules.associateBy { it.id }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (fillHeight) Modifier.fillMaxHeight() else Modifier)
    ) {
        // A final chunk with fewer than seven cells makes a shorter row. With fillHeight, each
        // row's weight(1f) splits the column height evenly between weeks.
        cells.chunked(7).forEach { week ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (fillHeight) Modifier.weight(1f) else Modifier)
            ) {
                // schedules must not be empty: first() throws NoSuchElementException for every
                // cell otherwise.
                week.forEach { day ->
                    EditableWeekCell(
                        colors,
                        month,
                        day,
                        today,
                        occurrence,
                        schedules.first(),
                        scheduleById,
                        ownershipMap,
                        tapStateOf,
                        onDayTapped,
                        fillHeight
                    )
                }
            }
        }
    }
}
