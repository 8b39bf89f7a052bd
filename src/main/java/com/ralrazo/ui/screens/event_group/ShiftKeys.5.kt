package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors

/**
 * Stateless: the caller owns `on` and must flip it inside onToggle, or taps leave the checkbox
 * unchanged.
 */
@Composable
private fun OneDayAtATimeRow(on: Boolean, onToggle: () -> Unit) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val interaction = remember { MutableInteractionSource() }
    // The whole row, text included, is the tap target, with no ripple; the remembered interaction
    // source stays the same across recompositions.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(interactionSource = interaction, indication = null, onClick = onToggle)
            .padding(top = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The offered new value is ignored, so a tap here and a tap on the text both go through
        // the one onToggle.
        Checkbox(
            checked = on,
            onCheckedChange = { onToggle() },
            colors = CheckboxDefaults.colors(
                checkedColor = colors.accent,
                uncheckedColor = colors.muted,
            ),
        )
        Column {
            Text(
                "One Day At A Time",
                color = colors.text,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
            )
            Text(
                "A shift fills the next day and moves on.",
                color = colors.muted,
                fontSize = 11.5.sp,
                fontFamily = bodyFont,
                lineHeight = 15.sp,
            )
        }
    }
}
