package com.ralrazo.ui.components.date_range

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ralrazo.ui.sheets.AppBottomSheet
import kotlinx.datetime.LocalDate

@Composable
fun SingleDatePickerSheet(
    initialDate: LocalDate,
    accent: Color,
    today: LocalDate,
    onDismiss: () -> Unit,
    onConfirm: (LocalDate) -> Unit,
) = AppBottomSheet(onDismiss, "Date", tid = "screen.date-sheet") {
    // Single-date selection reuses the range calendar, keeping only the first date.
    var selection by remember(initialDate) {
        // Keyed on initialDate, so a new initial date discards any pending selection. The end slot
        // starts empty.
        mutableStateOf<Pair<LocalDate?, LocalDate?>>(initialDate to null)
    }
    // Read once per recomposition, so the click lambda and the enabled flag see the same value and
    // onConfirm never receives null.
    val selectedDate = selection.first
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        // Each change is stored whole, so any end date the picker reports is kept in selection but
        // never read.
        RangeCalendarPicker(
            value = selection,
            onChange = { selection = it },
            initialMonth = initialDate,
            today = today,
            accent = accent,
            showFooter = false,
            minDate = null,
            maxDate = null,
        )
        Spacer(Modifier.height(8.dp))
        // Enabled only after a date is chosen. Hit target ≥ 48dp.
        PrimaryButton(
            label = "Select",
            onClick = { selectedDate?.let(onConfirm) },
            enabled = selectedDate != null,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            tid = "screen.date-sheet.select",
        )
        Spacer(Modifier.height(12.dp))
    }
}
