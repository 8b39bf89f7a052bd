package com.ralrazo.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.IntState
import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/**
 * Publishes the tallest child's height through [ownHeight], sizes itself to the
 * larger of that and the sibling's [otherHeight], and places every child
 * end-aligned and vertically centred, so both siblings share one centre line.
 */
internal class LevelledBadgePolicy(
    private val ownHeight: MutableIntState,
    private val otherHeight: IntState,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Drop the minimums so each child takes its natural size.
        val childConstraints = constraints.copy(
            minWidth = 0,
            minHeight = 0,
        )
        val placeables = measurables.map { it.measure(childConstraints) }
        // Children overlap at the same end rather than sit side by side, so width is the widest
        // child's, not a sum.
        val width = placeables.maxOfOrNull { it.width } ?: 0
        val childHeight = placeables.maxOfOrNull { it.height } ?: 0
        // Publishes the raw child height, not the levelled one, so two siblings reading each other
        // don't lock at a past maximum after one shrinks.
        ownHeight.intValue = childHeight

        // Match the sibling's height so both centre on the same line.
        val height = maxOf(childHeight, otherHeight.intValue)
        return layout(width, height) {
            // Example: height 40 and a child 24 tall gives y = 8; odd differences round down under
            // integer division.
            placeables.forEach { placeable ->
                placeable.place(
                    x = width - placeable.width,
                    y = (height - placeable.height) / 2,
                )
            }
        }
    }

    // Both intrinsic heights use the tallest child's minimum height, levelled
    // against the sibling.
    override fun IntrinsicMeasureScope.minIntrinsicHeight(
        measurables: List<IntrinsicMeasurable>,
        width: Int,
    ): Int = levelledHeight(measurables, width)

    override fun IntrinsicMeasureScope.maxIntrinsicHeight(
        measurables: List<IntrinsicMeasurable>,
        width: Int,
    ): Int = levelledHeight(measurables, width)

    // Intrinsic widths are those of the widest child.
    override fun IntrinsicMeasureScope.minIntrinsicWidth(
        measurables: List<IntrinsicMeasurable>,
        height: Int,
    ): Int = measurables.maxOfOrNull { it.minIntrinsicWidth(height) } ?: 0

    override fun IntrinsicMeasureScope.maxIntrinsicWidth(
        measurables: List<IntrinsicMeasurable>,
        height: Int,
    ): Int = measurables.maxOfOrNull { it.maxIntrinsicWidth(height) } ?: 0

    private fun levelledHeight(
        measurables: List<IntrinsicMeasurable>,
        width: Int,
    ): Int {
        // With no children this is 0, and the result falls back to the sibling's height.
        val own = measurables.maxOfOrNull { it.minIntrinsicHeight(width) } ?: 0
        // Published here as well, like the measured height, for the sibling to read.
        ownHeight.intValue = own
        return maxOf(own, otherHeight.intValue)
    }
}
