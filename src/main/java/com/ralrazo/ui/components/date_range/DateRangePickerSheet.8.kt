package com.ralrazo.ui.components.date_range

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarColors
import com.ralrazo.dates.DateOrder
import com.ralrazo.dates.preferredDateOrder
import com.ralrazo.help.helpTopic
import kotlinx.datetime.LocalDate

/**
 * Shows the start and end dates as two typed fields. Only the field matching activeTarget is
 * marked selected. Edits pass straight to the callbacks, with no check here that start comes
 * before end.
 */
@Composable
private fun RangeNumericFields(
    start: LocalDate,
    end: LocalDate,
    activeTarget: RangeTarget,
    accent: Color,
    colors: CalendarColors,
    onStartChange: (LocalDate) -> Unit,
    onEndChange: (LocalDate) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().helpTopic("date.typed"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Both fields take weight 1f, so they split the width left after the 10dp gap equally.
        SegmentedDateField(
            label = "Start",
            date = start,
            selected = activeTarget == RangeTarget.Start,
            accent = accent,
            colors = colors,
            onDateChange = onStartChange,
            modifier = Modifier.weight(1f),
        )
        SegmentedDateField(
            label = "End",
            date = end,
            selected = activeTarget == RangeTarget.End,
            accent = accent,
            colors = colors,
            onDateChange = onEndChange,
            modifier = Modifier.weight(1f),
        )
    }
}

// Order of the day, month and year fields as preferred by the system locale.
fun localeDateParts(): List<DatePart> =
    when (preferredDateOrder.order) {
        DateOrder.MDY -> listOf(DatePart.Month, DatePart.Day, DatePart.Year)
        DateOrder.YMD -> listOf(DatePart.Year, DatePart.Month, DatePart.Day)
        // An unknown locale order falls back to day, month, year, the same as DMY.
        DateOrder.DMY,
        DateOrder.UNKNOWN -> listOf(DatePart.Day, DatePart.Month, DatePart.Year)
    }
