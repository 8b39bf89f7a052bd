package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.ralrazo.PlatformBackHandler
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.screens.EventPeekCard
import com.ralrazo.ui.screens.EventPeekTail

// How far the tail is kept in from the card's left and right edges.
private val PeekTailInset = 14.dp
// Space between the event block and the card.
private val PeekGap = 10.dp

/**
 * Shows the peek card for [peek] above its block (or below, when there is no room above), held
 * inside [containerWidth], with a tail pointing at the block. Hover changes on the card are
 * reported through [onHover], and [onPlaced] receives the card's bounds after each layout.
 */
@Composable
fun PointerPeek(
    peek: PeekInfo,
    containerWidth: Dp,
    onHover: (Boolean) -> Unit,
    onOpen: () -> Unit,
    onClose: () -> Unit,
    onPlaced: (Rect) -> Unit = {},
) {
    val density = LocalDensity.current

    // The pointerInput(Unit) loop below is never restarted, so it reads onHover through this state
    // to always call the latest callback.
    val hovering = rememberUpdatedState(onHover)

    val interaction = remember { MutableInteractionSource() }

    // A peek is a popover sitting over the page, so back closes it.
    PlatformBackHandler(enabled = true) { onClose() }

    // Pointer enter and exit on the card are forwarded to onHover.
    Layout(
        content = {
            EventPeekCard(
                instance = peek.event,
                modifier =
                    Modifier.helpTopic("week.peek").pointerInput(Unit) {
                        awaitPointerEventScope {
                            while (true) {
                                when (awaitPointerEvent().type) {
                                    PointerEventType.Enter -> hovering.value(true)
                                    PointerEventType.Exit -> hovering.value(false)
                                }
                            }
                        }
                    },
                onClose = onClose,
                onClick = onOpen,
                interactionSource = interaction,
            )

            EventPeekTail(instance = peek.event, pointsDown = true, interactionSource = interaction, onClick = onOpen)

            EventPeekTail(instance = peek.event, pointsDown = false, interactionSource = interaction, onClick = onOpen)
        },
        measurePolicy =
            remember(density, peek, containerWidth, onPlaced) {
                MeasurePolicy { measurables, constraints ->
                    val loose = constraints.copy(minWidth = 0, minHeight = 0)
                    // Measurables come in content order: card, downward tail, upward tail. Both
                    // tails are composed, but only one is placed.
                    val card = measurables[0].measure(loose)
                    val tailDown = measurables[1].measure(loose)
                    val tailUp = measurables[2].measure(loose)

                    val gap = PeekGap.roundToPx()
                    val edge = 4.dp.roundToPx()
                    val centre = with(density) { peek.screenCenterX.roundToPx() }
                    val top = with(density) { peek.screenBlockTop.roundToPx() }
                    val bottom = with(density) { peek.screenBlockBottom.roundToPx() }

                    // The card is centred on the block horizontally, held inside the container.
                    val x = (centre - card.width / 2).coerceIn(
                        edge,
                        (with(density) { containerWidth.roundToPx() } - card.width - edge).coerceAtLeast(edge),
                    )

                    // The card goes above only if it clears the top edge margin; otherwise it sits
                    // below the block even if it overflows the bottom.
                    val above = top - gap - card.height >= edge
                    val y = if (above) top - gap - card.height else bottom + gap

                    val tail = if (above) tailDown else tailUp
                    // The tail overlaps the card edge by 1dp so no seam shows between them.
                    val overlap = 1.dp.roundToPx()
                    val inset = PeekTailInset.roundToPx()
                    // The upper bound is lifted to the lower one so coerceIn never gets an empty
                    // range. With x=10, card width 200, inset 14 and tail 20, tailX stays within
                    // 24..186.
                    val tailX = (centre - tail.width / 2)
                        .coerceIn(x + inset, (x + card.width - inset - tail.width).coerceAtLeast(x + inset))
                    val tailY = if (above) y + card.height - overlap else y - tail.height + overlap

                    // Takes the full max constraints, so this layout needs bounded constraints.
                    layout(constraints.maxWidth, constraints.maxHeight) {
                        card.place(x, y)
                        tail.place(tailX, tailY)
                        // Runs on every placement pass, so the reported bounds follow each
                        // relayout.
                        onPlaced(
                            Rect(
                                x.toFloat(),
                                y.toFloat(),
                                (x + card.width).toFloat(),
                                (y + card.height).toFloat(),
                            )
                        )
                    }
                }
            },
    )
}

/**
 * Whether [point] sits inside the convex region spanned by [block] and [card] together,
 * computed from the convex hull of their corners.
 */
fun routeContains(block: Rect, card: Rect, point: Offset): Boolean {
    val corners =
        arrayOf(
            block.topLeft,
            block.topRight,
            block.bottomLeft,
            block.bottomRight,
            card.topLeft,
            card.topRight,
            card.bottomLeft,
            card.bottomRight,
        )

    val hull = convexHull(corners.toList())
    // Fewer than three hull points enclose no area, so nothing is inside.
    if (hull.size < 3) return false

    val sides =
        hull.indices.map { i ->
            val a = hull[i]
            val b = hull[(i + 1) % hull.size]
            (b.x - a.x) * (point.y - a.y) - (b.y - a.y) * (point.x - a.x)
        }

    // The hull's winding direction is not fixed, so one consistent sign means inside. Zero counts
    // too, so points on an edge are inside.
    return sides.all { it >= 0f } || sides.all { it <= 0f }
}

private fun convexHull(points: List<Offset>): List<Offset> {
    // Monotone chain needs unique points sorted by x, then y.
    val pts = points.distinct().sortedWith(compareBy({ it.x }, { it.y }))

    if (pts.size < 3) return pts

    fun turn(o: Offset, a: Offset, b: Offset) =
        (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x)

    fun half(ordered: List<Offset>): List<Offset> {
        val out = mutableListOf<Offset>()
        for (p in ordered) {
            // Non-left turns are popped, which also drops collinear points.
            while (out.size >= 2 && turn(out[out.size - 2], out.last(), p) <= 0f) {
                out.removeAt(out.lastIndex)
            }
            out.add(p)
        }
        // The last point of each half starts the other half, so dropping it avoids duplicates.
        return out.dropLast(1)
    }

    return half(pts) + half(pts.reversed())
}
