/*
 * Draws small outline pictograms, chosen by a TileWatermark variant, onto a Compose DrawScope. The
 * draw method dispatches each variant to a private routine that works in unscaled units, and every
 * helper sends its coordinates through p so the scale is applied only at the last step. Outlines
 * share the given stroke, filled shapes use Fill, and ink is the default colour. Rotations are
 * scoped with withTransform so they do not carry over to later shapes.
 */
package com.ralrazo.ui.components

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlinx.datetime.LocalTime
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Draws the [TileWatermark] shapes on [scope], taking unscaled coordinates
 * and multiplying them by [scale].
 */
internal class WatermarkPen(
    val scope: DrawScope,
    val ink: Color,
    val cutout: Color,
    val scale: Float,
    val stroke: Stroke,
) {
    /**
     * Maps unscaled units to canvas pixels; with scale 2, (50, -6) becomes (100, -12).
     */
    private fun p(x: Float, y: Float) = Offset(x * scale, y * scale)

    /**
     * The radius is scaled but the stroke width is not, so outlines keep the same thickness at any
     * scale.
     */
    private fun circle(x: Float, y: Float, r: Float, filled: Boolean = false, colour: Color = ink) =
        scope.drawCircle(
            color = colour,
            radius = r * scale,
            center = p(x, y),
            style = if (filled) Fill else stroke,
        )

    private fun line(x1: Float, y1: Float, x2: Float, y2: Float) = scope.drawLine(
        color = ink,
        start = p(x1, y1),
        end = p(x2, y2),
        strokeWidth = stroke.width,
        cap = StrokeCap.Round,
    )

    private fun box(x: Float, y: Float, w: Float, h: Float, r: Float, filled: Boolean = false, colour: Color = ink) =
        scope.drawRoundRect(
            colour,
            p(x, y),
            Size(w * scale, h * scale),
            CornerRadius(r * scale),
            if (filled) Fill else stroke,
        )

    /**
     * The pivot is scaled like any other point, and the rotation is undone once block returns.
     */
    private fun turned(degrees: Float, pivotX: Float, pivotY: Float, block: () -> Unit) =
        scope.withTransform({ rotate(degrees, p(pivotX, pivotY)) }) { block() }

    /**
     * Draws the upper half of a circle centred at (cx, cy); Compose angles run clockwise from the
     * positive x axis, so sweeping from 180 to 360 degrees passes over the top.
     */
    private fun shoulders(cx: Float, cy: Float, r: Float) = scope.drawArc(
        color = ink, startAngle = 180f, sweepAngle = 180f, useCenter = false,
        topLeft = p(cx - r, cy - r),
        size = Size(2 * r * scale, 2 * r * scale), style = stroke,
    )

    fun draw(watermark: TileWatermark) = when (watermark) {
        // The circles are centred above the top edge (y -6), so only their lower arcs fall on the
        // tile.
        TileWatermark.Ripples -> listOf(30f, 48f, 66f, 84f).forEach { r -> circle(50f, -6f, r) }
        TileWatermark.Figures -> figures()
        is TileWatermark.Clock -> clock(watermark.first)
        is TileWatermark.Week -> week(watermark.days)
        is TileWatermark.MonthDots -> monthDots(watermark.ringed)
        is TileWatermark.Cards -> cards(watermark.colours)
        TileWatermark.Nested -> nested()
        TileWatermark.Ruled -> ruled()
        TileWatermark.Chain -> chain()
        TileWatermark.Calendars -> calendars()
        TileWatermark.Keypad -> keypad()
    }

    private fun figures() {
        // Two head-and-shoulders figures.
        circle(70f, 58f, 13f); shoulders(70f, 104f, 26f)
        circle(96f, 50f, 11f); shoulders(96f, 92f, 22f)
    }

    private fun week(days: Set<Int>) {
        // Stacks seven 8-unit squares 11.5 units apart, filling index d when it is in days; for
        // example, {0, 3} fills the first and fourth squares.
        repeat(7) { d -> box(88f, 6f + d * 11.5f, 8f, 8f, 2f, filled = d in days) }
    }

    private fun monthDots(ringed: Int) {
        // ringed must not be negative, since take rejects negative counts; values above five ring
        // all five dots.
        val golden = listOf(9, 18, 23, 4, 13) // the days that get ringed, in order
        repeat(28) { i ->
            val x = 46f + (i % 7) * 8f
            // Lays out a 7-column, 4-row grid, so i = 9 sits at x = 46 + 2 * 8 = 62 and y = 50 + 1
            // * 9 = 59.
            val y = 50f + (i / 7) * 9f
            circle(x, y, 1.6f, filled = true)
            if (i in golden.take(ringed)) circle(x, y, 4.2f)
        }
    }

    private fun clock(first: LocalTime?) {
        val cx = 76f; val cy = 62f
        circle(cx, cy, 40f)
        repeat(12) { i ->
            val a = i * 30f
            // Draws twelve ticks 30 degrees apart, from radius 34 to 40.
            spoke(cx, cy, a, 34f, 40f)
        }
        if (first != null) {
            // The hour hand advances by the fraction of the hour, so 9:30 gives (9 + 0.5) * 30 =
            // 285 degrees; the minute hand turns 6 degrees per minute.
            spoke(cx, cy, (first.hour % 12 + first.minute / 60f) * 30f, 0f, 20f)
            spoke(cx, cy, first.minute * 6f, 0f, 30f)
        }
    }

    private fun spoke(cx: Float, cy: Float, degrees: Float, from: Float, to: Float) {
        val rad = degrees * PI.toFloat() / 180f
        // Angles run clockwise from twelve o'clock, and y is negated because screen y grows
        // downward, so 90 degrees points right.
        val dx = sin(rad); val dy = -cos(rad)
        line(cx + dx * from, cy + dy * from, cx + dx * to, cy + dy * to)
    }

    private fun cards(colours: List<Color>) {
        // The card colours take ink's alpha so they match the watermark's strength, and a missing
        // entry falls back to ink.
        val back = colours.getOrNull(1)?.copy(alpha = ink.alpha) ?: ink
        val front = colours.getOrNull(0)?.copy(alpha = ink.alpha) ?: ink
        turned(14f, 68f, 68f) { box(46f, 40f, 44f, 56f, 7f, colour = back) }
        turned(-4f, 62f, 66f) { box(40f, 38f, 44f, 56f, 7f, colour = front) }
    }

    private fun nested() {
        // A frame within a frame within a frame.
        box(40f, 30f, 80f, 80f, 12f)
        box(54f, 44f, 52f, 52f, 9f)
        box(68f, 58f, 24f, 24f, 6f)
    }

    private fun ruled() {
        repeat(7) { i -> line(0f, 20f + i * 11f, 100f, 20f + i * 11f) }
        line(14f, 0f, 14f, 90f)
    }

    private fun chain() {
        // Each link's corner radius is half its height, and each link is turned -35 degrees about
        // its own centre.
        listOf(72f to 63f, 96f to 45f, 48f to 81f).forEach { (cx, cy) ->
            turned(-35f, cx, cy) { box(cx - 20f, cy - 11f, 40f, 22f, 11f) }
        }
    }

    private fun calendars() {
        box(58f, 30f, 46f, 46f, 7f)         // back card
        line(58f, 42f, 104f, 42f)
        // The fill must come before the outline so that it hides the back card's strokes inside
        // the front card's area.
        box(44f, 44f, 46f, 46f, 7f, filled = true, colour = cutout)          // punch the front card's area out …
        box(44f, 44f, 46f, 46f, 7f)         // … and redraw the front outline over it
        line(44f, 56f, 90f, 56f)
    }

    private fun keypad() {
        repeat(12) { k ->
            circle(74f + (k % 3) * 9f, 10f + (k / 3) * 10f, 2.4f, filled = k != 9 && k != 11)
        }
    }
}
