package com.ralrazo.ui.components.inputs

/**
 * A point on the dial: its position and its radius.
 */
internal data class Spot(
    val position: Float,
    val radius: Float,
)
