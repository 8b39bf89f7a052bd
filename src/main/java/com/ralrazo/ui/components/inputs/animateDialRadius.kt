/*
 * Animates the dial's radius to the selected spot's radius over a 150 ms tween, suspending until
 * the animation ends.
 */
package com.ralrazo.ui.components.inputs

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun animateDialRadius(
    animatedRadius: Animatable<Float, AnimationVector1D>,
    selected: Spot,
) {
    // This targets an absolute radius rather than adding a delta, so repeated calls with the same
    // spot settle on one value.
    animatedRadius.animateTo(
        targetValue = selected.radius,
        animationSpec = tween(durationMillis = 150),
    )
}
