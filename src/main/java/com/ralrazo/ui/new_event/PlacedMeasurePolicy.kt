package com.ralrazo.ui.new_event

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

import com.ralrazo.NewEventAnchor

internal class PlacedMeasurePolicy(
    /** null = no anchor: the card opens horizontally centred near the top. */
    private val anchor: NewEventAnchor?,
    private val side: MutableState<Side>,
    private val arrowAt: MutableState<Float>,
) : MeasurePolicy {

    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val margin = 12.dp.toPx()
        val gap = 12.dp.toPx()

        // single() requires exactly one child. Height leaves room for both margins and never goes
        // below zero.
        val card = measurables.single().measure(
            Constraints(
                maxWidth = constraints.maxWidth,
                maxHeight = (constraints.maxHeight - margin * 2).toInt().coerceAtLeast(0),
            ),
        )
        val w = card.width.toFloat()
        val h = card.height.toFloat()
        val winW = constraints.maxWidth.toFloat()
        val winH = constraints.maxHeight.toFloat()
        // Without an anchor, a zero-size point at the window's horizontal centre, 96dp down.
        val a = anchor?.bounds ?: Rect(winW / 2, 96.dp.toPx(), winW / 2, 96.dp.toPx())

        // Beside the anchor (right, then left) if it fits and the anchor doesn't
        // ask to sit above; otherwise above if it fits, else below.
        val chosen = when {
            anchor == null -> Side.Below
            !anchor.above && a.right + gap + w <= winW - margin -> Side.Right
            !anchor.above && a.left - gap - w >= margin -> Side.Left
            a.top - gap - h >= margin -> Side.Above
            else -> Side.Below
        }

        val arrowInset = 22.dp.toPx()
        val (x, y) = when (chosen) {
            Side.Right, Side.Left -> {
                // No clamp here: this side is chosen only when the card fits between the anchor
                // and the margin.
                val x = if (chosen == Side.Right) a.right + gap else a.left - gap - w
                // coerceAtLeast keeps the upper bound at or above margin, so coerceIn can't throw
                // when the card is taller than the room.
                val y = (a.center.y - h / 3).coerceIn(margin, (winH - margin - h).coerceAtLeast(margin))
                x to y
            }
            Side.Above, Side.Below -> {
                val centre = anchor?.focusX ?: a.center.x
                val x = (centre - w / 2).coerceIn(margin, (winW - margin - w).coerceAtLeast(margin))
                val y = when (chosen) {
                    // Above hangs off the anchor's top edge; below hangs under it,
                    // or at the fallback top without an anchor. The clamp keeps the
                    // card on screen.
                    Side.Above -> a.top - gap - h
                    else -> if (anchor == null) a.top else a.bottom + gap
                }.coerceIn(margin, (winH - margin - h).coerceAtLeast(margin))
                x to y
            }
        }

        // Publish where we actually landed — the clamps above may have nudged
        // the card — and where the tip should sit to keep pointing at the anchor.
        side.value = chosen
        val coerced = when (chosen) {
            // Offset from the card's own edge, kept 22dp from its ends; at density 1 with h = 200
            // it stays within 22..178.
            Side.Right, Side.Left -> (a.center.y - y).coerceIn(arrowInset, h - arrowInset)
            Side.Above, Side.Below -> ((anchor?.focusX ?: a.center.x) - x).coerceIn(arrowInset, w - arrowInset)
        }
        arrowAt.value = coerced

        // The layout takes the full constraints so the card can sit anywhere in the window.
        return layout(constraints.maxWidth, constraints.maxHeight) {
            card.place(x.toInt(), y.toInt())
        }
    }

}
