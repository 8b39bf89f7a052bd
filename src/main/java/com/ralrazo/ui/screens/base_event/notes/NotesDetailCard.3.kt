package com.ralrazo.ui.screens.base_event.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors

// Draws a group's uppercase kind label followed by the count of its notes in a spaced row.
@Composable
private fun GroupLabel(group: NoteGroup) {
    val colors = LocalCalendarColors.current
    Row(
        modifier = Modifier.padding(top = 14.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // uppercase() is locale-invariant, so labels read the same under any device language;
        // letter spacing is applied only to this capitalized label.
        Text(
            group.kind.label.uppercase(),
            color = colors.muted,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current,
            letterSpacing = 1.4.sp,
        )
        // Raw list size, so an empty group shows "0"; the fainter color keeps the count below the
        // label visually.
        Text(
            group.notes.size.toString(),
            color = colors.faint,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}
