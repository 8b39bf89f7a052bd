/*
 * Adapts setWindow to the (start, span) callback shape, so a gesture can pass a new window that is
 * applied to the held window states within the fixed pan bounds.
 */
package com.ralrazo.ui.screens

import androidx.compose.runtime.MutableFloatState

/** Ruft setWindow mit den Fensterzuständen und festen Pan-Grenzen auf. */
private class AlertStripSetWindow(
    private val windowSpan: MutableFloatState,
    private val panFloor: Float,
    private val panCeiling: Float,
    private val windowStart: MutableFloatState,
    private val panTarget: MutableFloatState
) : (Float, Float) -> Unit {
    override fun invoke(start: Float, span: Float) =
        setWindow(windowSpan, panFloor, panCeiling, windowStart, panTarget, start, span)
}
