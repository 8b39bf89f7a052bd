/*
 * Renders a centred, muted subtitle at 13 sp in the given font, spanning the full width and
 * sitting 14 dp below whatever precedes it.
 */
package com.ralrazo.ui.screens.setup_wizard.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.CalendarColors

@Composable
fun StepSubtitle(
    text: String,
    colors: CalendarColors,
    inter: FontFamily,
) {
    // A 20.8 sp line height is 1.6 times the 13 sp font size, which spaces wrapped lines apart.
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 14.dp),
        color = colors.muted,
        fontSize = 13.sp,
        fontFamily = inter,
        textAlign = TextAlign.Center,
        lineHeight = 20.8.sp,
    )
}
