/*
 * Draws a calendar outline scaled to the canvas: a stroked rounded body below a header line, plus
 * two short rings above it, all in one color and stroke width.
 */
package com.ralrazo.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * Calendar outline icon: a rounded body with a header line and two binding rings, drawn in [color].
 */
@Composable
fun CalendarGridIcon(
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
) {
    Canvas(modifier = modifier) {
        // Stroke and corner radius scale with the shorter side, so a 100x100 canvas gets a stroke
        // of 8 and a radius of 12.
        val stroke = size.minDimension * 0.08f
        val corner = size.minDimension * 0.12f
        // The body starts 30% down, which leaves room above it for the rings.
        val headerY = size.height * 0.30f

        drawRoundRect(
            color = color,
            topLeft = Offset(0f, headerY),
            size = Size(size.width, size.height - headerY),
            cornerRadius = CornerRadius(corner, corner),
            style = Stroke(width = stroke),
        )
        drawLine(
            color = color,
            start = Offset(0f, headerY),
            end = Offset(size.width, headerY),
            strokeWidth = stroke,
        )

        // Each ring sits 22% in from its side, so a width of 100 puts them at x=22 and x=78.
        val ringInset = size.width * 0.22f
        // Each ring ends at 80% of headerY, which is 24 at a height of 100, leaving a gap above
        // the body.
        listOf(ringInset, size.width - ringInset).forEach { x ->
            drawLine(
                color = color,
                start = Offset(x, 0f),
                end = Offset(x, headerY * 0.80f),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
        }
    }
}
