package com.ralrazo.ui.screens.invite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ralrazo.models.EventInstance
import com.ralrazo.models.units.Month
import com.ralrazo.ui.components.calendar_preview.buildCalendarGridCells
import kotlinx.datetime.LocalDate

// Lays out the weeks and day cells of one month.
@Composable
private fun MonthGrid(
    month:       Month,
    all:         Set<LocalDate>,
    tapped:      Set<LocalDate>,
    mode:        InviteDates.Mode,
    eventColour: Color,
    today:       LocalDate,
    mine:        Map<LocalDate, List<EventInstance>>?,
    clashes:     (EventInstance) -> Boolean,
    onTap:       (LocalDate) -> Unit,
    modifier:    Modifier = Modifier
) {
    // Weeks with no day of this month are dropped.
    val cells = buildCalendarGridCells(month)
        .chunked(7)
        .filter { week -> week.any { it != null } }

    Column(
        modifier              = modifier,
        verticalArrangement   = Arrangement.spacedBy(4.dp),
        horizontalAlignment   = Alignment.Start
    ) {
        cells.forEach { week ->
            Row(
                modifier              = Modifier,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment     = Alignment.Top
            ) {
                // Every slot, null or not, gets a weight(1f) Box, so the seven columns keep equal
                // widths and each day stays under its weekday.
                week.forEach { day ->
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // A null slot leaves its Box empty and only holds the column space.
                        if (day != null) {
                            // Non-null cells are day-of-month numbers; LocalDate throws if one
                            // falls outside this month.
                            val date = LocalDate(month.year, month.month, day)
                            // hasEvents only says whether a map was passed at all; events is null
                            // for a date the map lacks, even when hasEvents is true.
                            DayCell(
                                date        = date,
                                isSelected  = date in all,
                                isTapped    = date in tapped,
                                mode        = mode,
                                eventColour = eventColour,
                                isToday     = date == today,
                                hasEvents   = mine != null,
                                events      = mine?.get(date),
                                clashes     = clashes,
                                onTap       = onTap
                            )
                        }
                    }
                }
            }
        }
    }
}
