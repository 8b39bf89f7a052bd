package com.ralrazo.ui.util

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.unit.dp

/**
 * A 2 dp line in [colour] along the bottom edge of the content while [active];
 * nothing otherwise.
 */
fun Modifier.underlined(colour: Color, active: Boolean): Modifier =
    if (!active) this else drawBehind {
        val stroke = 2.dp.toPx()
        val y = size.height - stroke / 2
        drawLine(colour, Offset(0f, y), Offset(size.width, y), strokeWidth = stroke)
    }
