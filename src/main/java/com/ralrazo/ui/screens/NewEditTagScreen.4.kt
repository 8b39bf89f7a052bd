package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors

@Composable
private fun TagDefaultsHeading(name: String) {
    val c = LocalCalendarColors.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionDivider("DEFAULTS")
        // A blank or whitespace-only name falls back to "tagged", so "  Work " reads "Every new
        // Work event" and "" reads "Every new tagged event".
        val who = name.trim().ifBlank { "tagged" }
        Text(
            "Every new $who event starts with these. You can change any of them on the event.",
            color = c.muted, fontSize = 13.sp,
            fontFamily = LocalBodyFontFamily.current, lineHeight = 20.sp,
        )
    }
}
