package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors

// Two private composables from the step screen: a small outlined chip whose colours
// follow its selected and enabled state, and a rounded back chip with a centred arrow.

@Composable
private fun SmallOutlined(label: String, on: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val c = LocalCalendarColors.current; val f = LocalBodyFontFamily.current
    // 99.dp is more than half the chip's height, so both ends are fully rounded.
    val shape = RoundedCornerShape(99.dp)
    val base = Modifier.clip(shape).background(if (on) c.accent else Color.Transparent)
        .border(1.5.dp, c.accent.copy(alpha = if (enabled) 1f else 0.45f), shape)
    // A disabled chip gets no clickable modifier at all, so it neither reacts to taps nor shows
    // press feedback.
    val withClick = if (enabled) base.clickable(onClick = onClick) else base
    Box(modifier = withClick.padding(horizontal = 10.dp, vertical = 4.dp)) {
        // Selection wins over enablement: a selected chip keeps onAccent text even when disabled,
        // though its border still dims to 0.45 alpha.
        Text(label, color = when { on -> c.onAccent; enabled -> c.accent; else -> c.accent.copy(alpha = 0.45f) }, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = f)
    }
}

@Composable
private fun RotaBackChip(onClick: () -> Unit) {
    val c = LocalCalendarColors.current
    Row(
        modifier = Modifier.size(34.dp).clip(RoundedCornerShape(9.dp)).background(c.surface2).border(1.dp, c.border, RoundedCornerShape(9.dp)).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
    ) { Text("←", color = c.muted, fontSize = 15.sp) }
}
