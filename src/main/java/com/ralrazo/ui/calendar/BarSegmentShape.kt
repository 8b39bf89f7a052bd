package com.ralrazo.ui.calendar

import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * Custom shape for bar segments.
 *
 * A side that starts or ends the segment gets a rounded end, pulled inward by [endInset];
 * a side that continues into a neighbouring segment gets a chevron-style arrow point.
 */
internal class BarSegmentShape(
    /** True when this is the first segment of its task (receives a rounded, inset left end). */
    private val isStartOfSegment: Boolean,
    /** True when this is the last segment of its task (receives a rounded, inset right end). */
    private val isEndOfSegment: Boolean,
    /** Corner radius of the rounded ends. */
    private val cornerRadius: Dp = 3.dp,
    /** Depth of the arrow point on a side that has the arrow. */
    private val chevronDepth: Dp = 6.dp,
    /** Inset from the actual edge applied to the rounded ends. */
    private val endInset: Dp = 4.dp,
) : Shape {

    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        val dimensions = resolvePixelDimensions(size, density)
        return Outline.Generic(buildPath(dimensions))
    }

    private fun resolvePixelDimensions(size: Size, density: Density): SegmentDimensions {
        // Dp values are converted with the current density on every outline, so the shape follows
        // density changes.
        val radius = with(density) { cornerRadius.toPx() }
        val chevron = with(density) { chevronDepth.toPx() }
        val inset = with(density) { endInset.toPx() }
        // Only rounded ends are pulled in. A side with an arrow point keeps the full edge, so
        // neighbouring segments meet tip to tail. For example, width 100 px with 4.dp inset at
        // density 2 gives left 8 and right 92 when both ends are rounded.
        val left = if (isStartOfSegment) inset else 0f
        val right = if (isEndOfSegment) size.width - inset else size.width
        return SegmentDimensions(
            left = left,
            right = right,
            height = size.height,
            radius = radius,
            chevron = chevron,
        )
    }

    /**
     * The combined case must be tested first, or a single-segment task would fall into one of the
     * one-sided branches.
     */
    private fun buildPath(dimensions: SegmentDimensions): Path = when {
        isStartOfSegment && isEndOfSegment -> buildRoundedCapsulePath(dimensions)
        isStartOfSegment -> buildRoundedStartChevronEndPath(dimensions)
        isEndOfSegment -> buildChevronStartRoundedEndPath(dimensions)
        else -> buildChevronBothEndsPath(dimensions)
    }

    // ── path builders ──────────────────────────────────────────────────────────

    private fun buildRoundedCapsulePath(dimensions: SegmentDimensions): Path =
        Path().apply {
            addRoundRect(
                RoundRect(
                    dimensions.left,
                    0f,
                    dimensions.right,
                    dimensions.height,
                    dimensions.radius,
                    dimensions.radius,
                )
            )
        }

    private fun buildRoundedStartChevronEndPath(dimensions: SegmentDimensions): Path =
        Path().apply {
            moveTo(dimensions.left + dimensions.radius, 0f)
            lineTo(dimensions.right - dimensions.chevron, 0f)
            // The arrow tip lies on the right edge at mid-height. The top and bottom edges stop
            // chevron short of it.
            lineTo(dimensions.right, dimensions.midY)
            lineTo(dimensions.right - dimensions.chevron, dimensions.height)
            lineTo(dimensions.left + dimensions.radius, dimensions.height)
            // A quadratic curve whose control point sits on the corner gives an approximately
            // round corner spanning radius along each side.
            quadraticTo(dimensions.left, dimensions.height, dimensions.left, dimensions.height - dimensions.radius)
            lineTo(dimensions.left, dimensions.radius)
            quadraticTo(dimensions.left, 0f, dimensions.left + dimensions.radius, 0f)
            close()
        }

    private fun buildChevronStartRoundedEndPath(dimensions: SegmentDimensions): Path =
        Path().apply {
            moveTo(dimensions.left + dimensions.chevron, 0f)
            lineTo(dimensions.right - dimensions.radius, 0f)
            quadraticTo(dimensions.right, 0f, dimensions.right, dimensions.radius)
            lineTo(dimensions.right, dimensions.height - dimensions.radius)
            quadraticTo(dimensions.right, dimensions.height, dimensions.right - dimensions.radius, dimensions.height)
            lineTo(dimensions.left + dimensions.chevron, dimensions.height)
            // This closes the left side into a point at the left edge, mid-height, mirroring the
            // right-end arrow.
            lineTo(dimensions.left, dimensions.midY)
            close()
        }

    private fun buildChevronBothEndsPath(dimensions: SegmentDimensions): Path =
        Path().apply {
            moveTo(dimensions.left + dimensions.chevron, 0f)
            lineTo(dimensions.right - dimensions.chevron, 0f)
            lineTo(dimensions.right, dimensions.midY)
            lineTo(dimensions.right - dimensions.chevron, dimensions.height)
            lineTo(dimensions.left + dimensions.chevron, dimensions.height)
            lineTo(dimensions.left, dimensions.midY)
            close()
        }

    private data class SegmentDimensions(
        val left: Float,
        val right: Float,
        val height: Float,
        val radius: Float,
        val chevron: Float,
    ) {
        /**
         * The vertical centre where arrow tips sit. For example, a height of 20 gives a tip at y =
         * 10.
         */
        val midY: Float get() = height / 2f
    }
}
