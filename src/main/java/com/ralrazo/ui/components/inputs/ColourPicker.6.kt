package com.ralrazo.ui.components.inputs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun PreviewCard(
    background: Color,
    borderColor: Color,
    labelColor: Color,
    label: String,
    pillColour: Color,
    tagName: String,
    bodyFont: FontFamily,
    modifier: Modifier = Modifier,
) {
    // Background and border share one 10.dp shape so their corners line up, and padding comes
    // after both so content sits inside the border.
    Column(
        modifier = modifier
            .background(background, RoundedCornerShape(10.dp))
            .border(1.dp, borderColor, RoundedCornerShape(10.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = label.uppercase(),
            color = labelColor,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = bodyFont,
            letterSpacing = 0.12.sp,
        )
        // Event pill — luminance-aware text
        EventPill(
            colour = pillColour,
            label = tagName,
            bodyFont = bodyFont,
        )
        // Mini calendar strip drawn with the pill colour
        MiniCalendarStrip(
            pillColour = pillColour,
            labelColor = labelColor,
            bodyFont = bodyFont,
        )
    }
}

@Composable
private fun EventPill(colour: Color, label: String, bodyFont: FontFamily) {
    // Rec. 709 luminance weights applied straight to the stored channel values, with alpha
    // ignored. Yellow (1, 1, 0) gives 0.928, so its text is dark; blue (0, 0, 1) gives 0.072, so
    // its text is white.
    val lum = colour.red * 0.2126f + colour.green * 0.7152f + colour.blue * 0.0722f
    // Anything brighter than 0.4 gets 75%-opaque black text; everything else gets white.
    val onColor = if (lum > 0.4f) Color(0xFF000000).copy(alpha = 0.75f) else Color.White
    Box(
        modifier = Modifier
            .background(colour, RoundedCornerShape(4.dp))
            .padding(horizontal = 7.dp, vertical = 3.dp),
    ) {
        Text(
            text = label,
            color = onColor,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = bodyFont,
        )
    }
}
