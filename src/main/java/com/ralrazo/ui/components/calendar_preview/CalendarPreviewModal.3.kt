package com.ralrazo.ui.components.calendar_preview

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.ralrazo.CalendarColors
import com.ralrazo.models.units.Month
import kotlinx.datetime.LocalDate

/**
 * Lays out the month as rows of seven cells, passing the same highlight, selection and tap state
 * to every row.
 */
@Composable
private fun PreviewCalendarGrid(
    colors: CalendarColors,
    month: Month,
    today: LocalDate,
    highlightMap: Map<LocalDate, List<CalendarHighlight>>,
    eventColour: Color,
    userSelectedDates: Set<LocalDate>,
    selectedDate: LocalDate? = null,
    onDayTapped: ((LocalDate) -> Unit)? = null,
    /** When true the grid fills the available height, sharing it equally between the week rows. */
    fillHeight: Boolean = false
) {
    val cells = buildCalendarGridCells(month)
    // The column only fills the height when asked, because the rows' equal weights need a bounded
    // height to share.
    val gridModifier = Modifier
        .fillMaxWidth()
        .then(if (fillHeight) Modifier.fillMaxHeight() else Modifier)
    Column(modifier = gridModifier) {
        // chunked(7) makes one row per week. If the cell count is not a multiple of seven, the
        // last row is shorter. With fillHeight, each row gets weight 1f, so five rows each take a
        // fifth of the height.
        cells.chunked(7).forEach { week ->
            CalendarWeekRow(
                colors  = colors,
                month   = month,
                week    = week,
                today   = today,
                highlightMap      = highlightMap,
                eventColour       = eventColour,
                userSelectedDates = userSelectedDates,
                selectedDate      = selectedDate,
                onDayTapped       = onDayTapped,
                modifier = if (fillHeight) Modifier.weight(1f) else Modifier,
                fillHeight = fillHeight
            )
        }
    }
}

@Composable
private fun CalendarWeekRow(
    colors: CalendarColors,
    month: Month,
    week: List<Int>,
    today: LocalDate,
    highlightMap: Map<LocalDate, List<CalendarHighlight>>,
    eventColour: Color,
    userSelectedDates: Set<LocalDate>,
    selectedDate: LocalDate?,
    onDayTapped: ((LocalDate) -> Unit)?,
    modifier: Modifier = Modifier,
    fillHeight: Boolean = false
) {
    // The caller's modifier comes first, so a weight set by the grid is kept alongside the full
    // width.
    Row(modifier = modifier.fillMaxWidth()) {
        week.forEach { day ->
            CalendarWeekCell(
                colors            = colors,
                month             = month,
                day               = day,
                today             = today,
                highlightMap      = highlightMap,
                eventColour       = eventColour,
                userSelectedDates = userSelectedDates,
                selectedDate      = selectedDate,
                onDayTapped       = onDayTapped,
                fillHeight        = fillHeight
            )
        }
    }
}
