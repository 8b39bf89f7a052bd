/*
 * Draws a down-pointing chevron and a tick on a Compose Canvas, placing every point as a fraction
 * of the canvas size so both scale to any box; an unspecified tint falls back to black.
 */
package com.ralrazo.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.takeOrElse

/**
 * Glyph Icons. Two glyphs drawn in code.
 */

// Caret Icon — a filled chevron pointing down.
@Composable
fun CaretIcon(modifier: Modifier = Modifier, color: Color = Color.Unspecified) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // On a 24 by 24 box the triangle runs (2.88, 7.68), (12, 17.28), (21.12, 7.68), with its
        // tip at 72% of the height.
        val caret = Path().apply {
            moveTo(w * 0.12f, h * 0.32f)
            lineTo(w * 0.50f, h * 0.72f)
            lineTo(w * 0.88f, h * 0.32f)
            close()
        }
        drawPath(caret, color.takeOrElse { Color.Black })
    }
}

// Check Icon — a tick drawn as two round-capped strokes.
@Composable
fun CheckIcon(modifier: Modifier = Modifier, color: Color = Color.Unspecified) {
    Canvas(modifier) {
        // Width follows the shorter side, so it is 3.84 on a 24 by 40 box.
        val stroke = size.minDimension * 0.16f
        val tint = color.takeOrElse { Color.Black }
        drawLine(
            tint,
            Offset(size.width * 0.18f, size.height * 0.52f),
            Offset(size.width * 0.42f, size.height * 0.76f),
            stroke,
            StrokeCap.Round,
        )
        // Starts where the first stroke ends, so the round caps join into one tick.
        drawLine(
            tint,
            Offset(size.width * 0.42f, size.height * 0.76f),
            Offset(size.width * 0.84f, size.height * 0.26f),
            stroke,
            StrokeCap.Round,
        )
    }
}
