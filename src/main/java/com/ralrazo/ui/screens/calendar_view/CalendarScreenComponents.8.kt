package com.ralrazo.ui.screens.calendar_view

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarColors

// Draws the chevron of a navigation arrow across the whole canvas, pointing left or right.
private fun DrawScope.drawNavArrowChevron(colors: CalendarColors, isLeft: Boolean) {
    val w = size.width
    val h = size.height

    // Open path, never closed, so only the two arms are stroked; the tip sits at mid-height on the
    // side the arrow points to.
    val path = Path().apply {
        if (isLeft) {
            moveTo(w, 0f)
            lineTo(0f, h / 2)
            lineTo(w, h)
        } else {
            moveTo(0f, 0f)
            lineTo(w, h / 2)
            lineTo(0f, h)
        }
    }

    // The stroke is centred on the path, so at the canvas edges half its width lies outside the
    // bounds.
    drawPath(
        path  = path,
        color = colors.muted,
        style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
    )
}
