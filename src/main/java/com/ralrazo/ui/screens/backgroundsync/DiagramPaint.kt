package com.ralrazo.ui.screens.backgroundsync

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import com.ralrazo.CalendarColors

/**
 * Colors, text measurer and text styles bundled together for drawing
 * the diagram.
 */
private class DiagramPaint(
    val colors: CalendarColors,
    val measurer: TextMeasurer,
    val hour: TextStyle,
    val caption: TextStyle,
    @Suppress("UnusedPrivateProperty")
    val pill: TextStyle,
)
