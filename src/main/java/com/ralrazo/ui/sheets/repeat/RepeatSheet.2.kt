package com.ralrazo.ui.sheets.repeat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalCalendarColors
import com.ralrazo.dsl.manualDatesSummary
import com.ralrazo.help.helpTopic

/**
 * Shows a one-line summary of the hand-picked dates.
 */
@Composable
private fun HandPickedDatesNote(manualDsl: String) {
    val colors = LocalCalendarColors.current
    // When manualDatesSummary gives null, the note draws nothing, so no empty line or bottom
    // padding takes space.
    val summary = manualDatesSummary(manualDsl) ?: return
    Text(
        summary.line,
        fontSize = 12.sp,
        color = colors.faint,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 22.dp)
            .helpTopic("repeat.hand-picked"),
    )
}
