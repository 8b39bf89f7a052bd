package com.ralrazo.help

import androidx.compose.runtime.Stable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * Registered help targets: each has an id, its conditions, a `passThrough` flag
 * and its current bounds.
 */
@Stable
class HelpTargets {
    internal class Target(
        val id: String,
        val conditions: Set<String>,
        val passThrough: Boolean,
    ) {
        /**
         * Rect.Zero contains no point, so a target cannot be hit until its bounds are set.
         */
        var bounds: Rect = Rect.Zero
    }

    /**
     * In hit, nested targets win over containers; equal areas go to the earliest registered.
     */
    internal val targets = mutableListOf<Target>()

    /** The target with the smallest area whose bounds contain [point], or `null`. */
    internal fun hit(point: Offset): Target? = targets.filter { it.bounds.contains(point) }.minByOrNull { it.bounds.width * it.bounds.height }
}
