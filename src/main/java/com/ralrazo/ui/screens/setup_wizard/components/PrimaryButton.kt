package com.ralrazo.ui.screens.setup_wizard.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.CalendarColors
import com.ralrazo.ui.adaptive.clickable

/**
 * The step's main action: a full-width accent button with [label] in the accent's ink. A disabled
 * button is dimmed and ignores taps. [bottomGap] adds space below it, outside the button.
 */
@Composable
fun PrimaryButton(
    label: String,
    colors: CalendarColors,
    inter: FontFamily,
    bottomGap: Dp = 0.dp,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Same shape and height as SecondaryButton, so a primary and a secondary stacked together
    // line up. The gap padding comes first so it stays outside the coloured box.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = bottomGap)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(RoundedCornerShape(10.dp))
            .background(colors.accent)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = colors.onAccent,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = inter,
        )
    }
}
