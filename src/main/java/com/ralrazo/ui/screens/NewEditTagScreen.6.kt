package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors

// Small section heading: a label between two horizontal dividers, laid out in a row.
@Composable
private fun SectionDivider(label: String) {
    // Colours come from the composition local, so the heading follows whatever palette the
    // enclosing theme provides.
    val colors = LocalCalendarColors.current
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Both dividers carry weight 1f, so they split the width left after the label equally,
        // which keeps the label centred.
        HorizontalDivider(modifier = androidx.compose.ui.Modifier.weight(1f), color = colors.divider)
        Text(
            text = label,
            color = colors.muted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current,
            letterSpacing = 1.sp,
        )
        // This weight must match the left divider's, or the label shifts off centre.
        HorizontalDivider(modifier = androidx.compose.ui.Modifier.weight(1f), color = colors.divider)
    }
}
