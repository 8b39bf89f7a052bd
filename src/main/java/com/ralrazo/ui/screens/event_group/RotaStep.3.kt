package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.units.Month

/**
 * Stateless: the caller holds the month and must pass the new value back, since the arrows only
 * report previous() or next() through onMonth.
 */
@Composable
private fun MonthStepper(month: Month, onMonth: (Month) -> Unit) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StepArrow("‹") { onMonth(month.previous()) }
        Text(month.title(), color = colors.text, fontSize = 14.sp,
            fontWeight = FontWeight.Bold, fontFamily = bodyFont,
        )
        StepArrow("›") { onMonth(month.next()) }
    }
}

@Composable
private fun StepArrow(symbol: String, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    // Clip comes before clickable so the press ripple stays inside the rounded corners; padding
    // comes after, so the padded area is part of the touch target.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 4.dp),
    ) {
        Text(symbol, color = colors.accent, fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
