package com.ralrazo.ui.screens

/** Ruft clampWindow mit festen Pan-Grenzen auf. */
private class AlertStripClampWindow(
    private val panFloor: Float,
    private val panCeiling: Float
) : (Float, Float) -> Float {
    /**
     * Holds pan bounds so callers pass only start and span.
     */
    override fun invoke(start: Float, span: Float) = clampWindow(panFloor, panCeiling, start, span)
}
