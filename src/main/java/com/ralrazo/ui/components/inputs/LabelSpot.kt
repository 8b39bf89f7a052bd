package com.ralrazo.ui.components.inputs

import androidx.compose.ui.graphics.Color

/**
 * A text label placed on the dial.
 */
internal data class LabelSpot(
    val text: String,
    val position: Float,
    val radius: Float,
    val sizeUnits: Float,
    val color: Color,
)
