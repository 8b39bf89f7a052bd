/*
 * Draws a full-width outlined button for the setup wizard: a Box with 10dp rounded corners, a
 * surface2 fill and a border taken from the passed CalendarColors, holding a centred medium-weight
 * label in the given font. The caller supplies the label, palette, font and click callback, and
 * the composable keeps no state of its own.
 */
package com.ralrazo.ui.screens.setup_wizard.components

import androidx.compose.foundation.background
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.CalendarColors
import com.ralrazo.ui.adaptive.clickable

@Composable
fun SecondaryButton(
    text: String,
    colors: CalendarColors,
    inter: FontFamily,
    onClick: () -> Unit
) {
    // Modifier order matters here: the 8dp top padding comes first, so it sits outside the clip
    // and the click area, while clip comes before background so the fill is rounded, and the click
    // modifier comes before the inner 12dp padding so it covers that padding too.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(colors.surface2)
            .border(1.dp, colors.border, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        // With no maxLines set, a long label wraps inside the full button width.
        Text(
            text = text,
            color = colors.text,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = inter
        )
    }
}
