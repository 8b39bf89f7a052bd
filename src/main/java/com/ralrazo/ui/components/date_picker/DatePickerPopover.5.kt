package com.ralrazo.ui.components.date_picker

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.help.HelpButton
import com.ralrazo.ui.screens.calendar_view.TodayChip

// Header row: a "Choose Date" title, the today chip, the expand chip and the help button.
@Composable
private fun PickerHeader(
    expanded: Boolean,
    onToday: Boolean,
    onTodayTap: () -> Unit,
    onToggle: () -> Unit
) {
    val c = LocalCalendarColors.current
    Row(
        modifier = Modifier.fillMaxWidth().height(44.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // "Choose Date" with "Date" in the accent colour
        val titleText = buildAnnotatedString {
            append("Choose ")
            // This span colour overrides the Text colour only for "Date"; "Choose " keeps c.text.
            withStyle(SpanStyle(color = c.accent)) { append("Date") }
        }
        // The weight(1f) title takes all width the chips leave over, so the today chip, expand
        // chip and help button sit flush at the row's end even though the arrangement is Start.
        Text(
            titleText,
            color = c.text,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalHeaderFontFamily.current,
            modifier = Modifier.weight(1f).padding(start = 4.dp)
        )
        // Call order sets left-to-right order; the today chip stays nearest the title.
        TodayChip(onClick = onTodayTap, isOnToday = onToday)
        ExpandChip(expanded = expanded, onClick = onToggle)
        HelpButton(modifier = Modifier.padding(start = 2.dp))
    }
}
