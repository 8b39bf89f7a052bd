package com.ralrazo.ui.components.inputs

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle

/**
 * What every label needs to draw, bundled so it can be passed around as one.
 */
internal class DialLabels(
    val measurer: TextMeasurer,
    val style: TextStyle,
    val scale: Float,
)
