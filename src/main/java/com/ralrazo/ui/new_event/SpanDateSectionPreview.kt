package com.ralrazo.ui.new_event

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.datetime.LocalDate

@Composable
private fun SpanDateSectionPreview() {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // DateBox is shown in its active state and stretched to full width.
        DateBox(
            label = "DATE",
            date = LocalDate(2026, 10, 14),
            modifier = Modifier.fillMaxWidth(),
        )
        // The end date is seven days after the start. onEditDates is a remembered no-op, so
        // recomposition keeps the same instance.
        SpanDateSection(
            startDate = LocalDate(2026, 9, 12),
            endDate = LocalDate(2026, 9, 19),
            onEditDates = remember { {} },
        )
    }
}
