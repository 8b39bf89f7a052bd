/*
 * Draws a full-width outlined button: a rounded accent border around a centred accent label, with
 * the whole box clickable. The caller's modifier is applied first, so its constraints come before
 * the fixed width, shape and padding.
 */
package com.ralrazo.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.clickable

/**
 * A full-width, low-emphasis button: an accent outline and accent label on no fill.
 */
@Composable
fun GhostButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    val shape = RoundedCornerShape(10.dp)
    // clip comes before border and clickable, so what they draw stays within the rounded corners.
    // Padding comes last, inside the clickable, so the 12 dp above and below the label also
    // responds to taps.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .border(1.dp, colors.accent, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = colors.accent,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}
