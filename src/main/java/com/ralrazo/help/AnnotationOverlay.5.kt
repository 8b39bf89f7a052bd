package com.ralrazo.help

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors

// Small circular badge showing a single letter on the accent colour.
@Composable
private fun Letter(letter: String, colors: CalendarColors, body: FontFamily) {
    // Clip comes before background so the fill is circular.
    Box(
        modifier = Modifier
            .size(14.dp)
            .clip(CircleShape)
            .background(colors.accent),
        contentAlignment = Alignment.Center,
    ) {
        // Line height matches the font size so the glyph centres inside the 14dp circle.
        Text(letter, color = colors.bg, fontSize = 8.5.sp, fontWeight = FontWeight.Bold,
            fontFamily = body, lineHeight = 8.5.sp)
    }
}

/** Draws a dashed rounded outline in [color] behind the content. */
private fun Modifier.dashedBorder(color: Color): Modifier = drawBehind {
    // Stroke width and dash lengths are raw pixels, not dp, so they do not scale with density.
    // Each dash is 6px on and 5px off, and the round caps lengthen each dash slightly.
    val stroke = Stroke(0.5f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 5f)), cap = StrokeCap.Round)
    val r = 12f.dp.toPx()
    val inset = 2.dp.toPx()
    // Inset on every side keeps the stroke inside the bounds. At density 2, a 100px width gives a
    // 92px rectangle.
    drawRoundRect(
        color = color,
        topLeft = Offset(inset, inset),
        size = Size(size.width - 2 * inset, size.height - 2 * inset),
        cornerRadius = CornerRadius(r, r),
        style = stroke,
    )
}
