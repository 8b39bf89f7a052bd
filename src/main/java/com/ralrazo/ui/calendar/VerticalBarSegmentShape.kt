/*
 * Builds a Compose outline for a vertical event bar. createOutline converts the Dp settings to
 * pixels, finds the bar's top and bottom after any end inset, and packs them into Dimensions.
 * buildPath then picks one of four path builders from the two flags. Nothing is cached, so each
 * outline follows the size and density passed in.
 */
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
 * Shape for the chevroned chip body of a multi-day event segment.
 *
 * The first piece of a segment is inset from the top by [endInset], the last
 * piece from the bottom.
 *
 * - middle      → pointed top and bottom
 * - start       → round top, pointed bottom
 * - end         → pointed top, round bottom
 * - whole event → rounded rectangle
 */
class VerticalBarSegmentShape(
    private val isStartOfSegment: Boolean,
    private val isEndOfSegment: Boolean,
    private val cornerRadius: Dp = 3.dp,
    private val chevronDepth: Dp = 6.dp,
    private val endInset: Dp = 4.dp,
) : Shape {

    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        // With endInset 4dp at density 2, a starting piece begins at y = 8px.
        val insetPx = if (isStartOfSegment) with(density) { endInset.toPx() } else 0f
        // At density 2 and a height of 40px, an ending piece stops at y = 32px.
        val bottomPx = if (isEndOfSegment) {
            size.height - with(density) { endInset.toPx() }
        } else {
            size.height
        }

        val path = buildPath(
            Dimensions(
                top = insetPx,
                bottom = bottomPx,
                width = size.width,
                radius = with(density) { cornerRadius.toPx() },
                chevron = with(density) { chevronDepth.toPx() },
            )
        )
        return Outline.Generic(path)
    }

    /**
     * The four branches cover every combination of the two flags.
     */
    private fun buildPath(d: Dimensions): Path = when {
        isStartOfSegment && isEndOfSegment -> capsule(d)
        isStartOfSegment && !isEndOfSegment -> roundedHeadPointedFoot(d)
        !isStartOfSegment && isEndOfSegment -> pointedHeadRoundedFoot(d)
        else -> pointedBothEnds(d)
    }

    // Rounded rectangle with corners of the resolved corner radius.
    private fun capsule(d: Dimensions) = Path().apply {
        addRoundRect(
            RoundRect(
                left = 0f,
                top = d.top,
                right = d.width,
                bottom = d.bottom,
                radiusX = d.radius,
                radiusY = d.radius,
            )
        )
    }

    /**
     * The path runs clockwise from the left edge. Each quadratic uses the corner point as its
     * control to round that corner. The foot narrows to a tip at midX. For example, with width 20,
     * chevron 12 and bottom 40, the sides end at y = 28 and the tip sits at (10, 40).
     */
    private fun roundedHeadPointedFoot(d: Dimensions) = Path().apply {
        moveTo(0f, d.top + d.radius)
        quadraticTo(0f, d.top, d.radius, d.top)
        lineTo(d.width - d.radius, d.top)
        quadraticTo(d.width, d.top, d.width, d.top + d.radius)
        lineTo(d.width, d.bottom - d.chevron)
        lineTo(d.midX, d.bottom)
        lineTo(0f, d.bottom - d.chevron)
        close()
    }

    /**
     * This mirrors roundedHeadPointedFoot: the tip sits at the top centre and the rounded corners
     * at the bottom.
     */
    private fun pointedHeadRoundedFoot(d: Dimensions) = Path().apply {
        moveTo(0f, d.top + d.chevron)
        lineTo(d.midX, d.top)
        lineTo(d.width, d.top + d.chevron)
        lineTo(d.width, d.bottom - d.radius)
        quadraticTo(d.width, d.bottom, d.width - d.radius, d.bottom)
        lineTo(d.radius, d.bottom)
        quadraticTo(0f, d.bottom, 0f, d.bottom - d.radius)
        close()
    }

    /**
     * The straight sides have positive length only while bottom minus top exceeds twice the
     * chevron depth.
     */
    private fun pointedBothEnds(d: Dimensions) = Path().apply {
        moveTo(0f, d.top + d.chevron)
        lineTo(d.midX, d.top)
        lineTo(d.width, d.top + d.chevron)
        lineTo(d.width, d.bottom - d.chevron)
        lineTo(d.midX, d.bottom)
        lineTo(0f, d.bottom - d.chevron)
        close()
    }

    /** Pixel metrics resolved for a single [createOutline] call. */
    private data class Dimensions(
        val top: Float,
        val bottom: Float,
        val width: Float,
        val radius: Float,
        val chevron: Float,
    ) {
        /**
         * This gives the x coordinate of every chevron tip.
         */
        val midX: Float get() = width / 2f
    }
}
