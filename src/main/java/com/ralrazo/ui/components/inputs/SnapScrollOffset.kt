/*
 * Moves the offset at once by delta, clamping the result to the allowed range.
 */
package com.ralrazo.ui.components.inputs

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapScrollOffset(
    scrollOffset: Animatable<Float, AnimationVector1D>,
    delta: Float,
    minOffset: Float,
    maxOffset: Float,
) {
    // E.g. -250 plus -100 with range -300..0 clamps to -300.
    scrollOffset.snapTo((scrollOffset.value + delta).coerceIn(minOffset, maxOffset))
}
