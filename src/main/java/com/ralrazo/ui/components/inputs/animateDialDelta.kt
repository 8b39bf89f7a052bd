package com.ralrazo.ui.components.inputs

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/**
 * Advances the position by [delta] from its current value over a short tween.
 */
internal suspend fun animateDialDelta(
    animatedPosition: Animatable<Float, AnimationVector1D>,
    delta: Float,
) {
    // The target comes from the current value, so a call made mid-animation adds delta to the
    // in-flight value.
    animatedPosition.animateTo(
        targetValue = animatedPosition.value + delta,
        animationSpec = tween(durationMillis = 150),
    )
}
