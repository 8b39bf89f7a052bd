/*
 * Feeds the tracked vertical fling velocity into a momentum scroll, then reports dragging as over.
 */
package com.ralrazo.ui.components.inputs

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.input.pointer.util.VelocityTracker

internal suspend fun dragMomentum(
    scrollOffset: Animatable<Float, AnimationVector1D>,
    velocityTracker: VelocityTracker,
    itemHeightPx: Float,
    itemCount: Int,
    onDraggingChanged: (Boolean) -> Unit,
) {
    try {
        // Only y counts, scaled to 45 percent: 1000 px/s becomes 450.
        val velocity = velocityTracker.calculateVelocity().y * 0.45f
        applyMomentumScroll(
            scrollOffset,
            velocity,
            itemHeightPx,
            itemCount,
        )
    } finally {
        // Runs in finally, so dragging clears even on cancellation or error.
        onDraggingChanged(false)
    }
}
