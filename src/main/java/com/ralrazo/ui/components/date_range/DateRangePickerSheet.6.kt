package com.ralrazo.ui.components.date_range

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarColors
import com.ralrazo.models.units.Month
import com.ralrazo.ui.components.calendar_preview.buildCalendarGridCells
import kotlinx.datetime.LocalDate

/**
 * A calendar month laid out by weeks, with each day drawn with [RangeDayCell] according to its
 * place in the picked range.
 */
@Composable
fun RangeCalendarGrid(
    month: Month,
    start: LocalDate?,
    end: LocalDate?,
    today: LocalDate,
    accent: Color,
    colors: CalendarColors,
    onPick: (LocalDate) -> Unit,
    /** Previously picked date, marked in its cell. */
    was: LocalDate? = null,
    /** A fixed height for each row, or null to use a square cell aspect ratio. */
    rowHeight: Dp? = null,
) {
    // Keyed on month only, so the cells are rebuilt when the month changes but not when start, end
    // or today change.
    val cells = remember(month) { buildCalendarGridCells(month) }
    Column(Modifier.fillMaxWidth()) {
        // Each chunk of seven cells is one week row.
        cells.chunked(7).forEach { row ->
            Row(Modifier.fillMaxWidth()) {
                row.forEachIndexed { index, day ->
                    val cellModifier =
                        Modifier
                            .weight(1f)
                            .then(if (rowHeight != null) Modifier.height(rowHeight) else Modifier.aspectRatio(1f))
                    // Blank cells get the same weighted modifier, so the days after them stay
                    // under the correct weekday columns.
                    if (day == null) {
                        Box(cellModifier)
                    } else {
                        val date = LocalDate(month.year, month.month, day)
                        val slot = slotFor(date, start, end)
                        // The edge comes from the column index, not the date, so range ends follow
                        // the week row. For example, index 0 and index 6 mark the row's first and
                        // last cells.
                        val edge = RowEdge.of(index)
                        RangeDayCell(
                            day = day,
                            slot = slot,
                            edge = edge,
                            isToday = date == today,
                            accent = accent,
                            colors = colors,
                            onClick = { onPick(date) },
                            modifier = cellModifier,
                            wasEdge = date == was,
                            vInset = if (rowHeight != null) CompactInset else SquareInset,
                        )
                    }
                }
            }
        }
    }
}

/** Vertical inset of the range band for square cells and for fixed-height rows. */
private val SquareInset = 0.dp
private val CompactInset = 3.dp
