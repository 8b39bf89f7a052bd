/*
 * Halts any running animation on the offset, leaving its value where it stopped.
 */
package com.ralrazo.ui.components.inputs

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun stopScrollOffset(
    scrollOffset: Animatable<Float, AnimationVector1D>,
) {
    scrollOffset.stop()
}
