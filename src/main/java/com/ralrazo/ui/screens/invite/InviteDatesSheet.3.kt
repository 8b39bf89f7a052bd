package com.ralrazo.ui.screens.invite

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.adaptive.clickable

// Small rounded button that shows a symbol and reports taps through a callback.
@Composable
private fun MonthArrow(symbol: String, label: String, onClick: () -> Unit) {
    // Reading the local here means the arrow takes its colours from the nearest calendar colour
    // provider.
    val colors = LocalCalendarColors.current
    // The whole 40dp box is the tap area, not just the glyph, and the same label goes to both the
    // click action and a11yLabel.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClickLabel = label, role = Role.Button, onClick = onClick)
            .a11yLabel(label),
        contentAlignment = Alignment.Center
    ) {
        Text(symbol, color = colors.accent, fontSize = 26.sp, fontWeight = FontWeight.Bold)
    }
}
