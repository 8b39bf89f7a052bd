package com.ralrazo.ui.new_event

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.ralrazo.data.RuleLoop
import com.ralrazo.models.EventSeries

/** Draws an arrow from each of [nodes] to the next along a vertical spine,
 *  then a return line from the last of [links] round the left gutter back
 *  into the first node. Nothing is drawn unless there are at least [count]
 *  nodes and links. */
private fun DrawScope.drawLoopLines(
    nodes: Map<Int, Rect>,
    links: Map<Int, Rect>,
    count: Int,
    colour: Color
) {
    // Rows and links are later read by key 0 until count with getValue, which throws on a missing
    // key.
    if (nodes.size < count || links.size < count) return
    // Orders each rect's edges, so a rect with left 40 and right 10 is read as left 10 and right
    // 40.
    val node = { i: Int ->
        nodes.getValue(i).copy(
            nodes.getValue(i).left.coerceAtMost(nodes.getValue(i).right),
            nodes.getValue(i).top.coerceAtMost(nodes.getValue(i).bottom),
            nodes.getValue(i).right.coerceAtLeast(nodes.getValue(i).left),
            nodes.getValue(i).bottom.coerceAtLeast(nodes.getValue(i).top)
        )
    }
    val stroke = Stroke(
        width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round
    )
    /** Arrowhead length; the shaft stops this far short of its target so the
     *  head drawn by [arrowHead] covers the end. */
    val head = 7.dp.toPx()

    // The spine: 14dp right of the first row's left edge.
    val spine = node(0).left + 14.dp.toPx()
    val leftEdge = 6.dp.toPx()
    val corner = 10.dp.toPx()
    // Draws count - 1 arrows, so a single row gets none and only the return line is drawn.
    for (i in 0 until count - 1) {
        val from = node(i).bottom
        val to = node(i + 1).top
        drawPath(
            Path().apply { moveTo(spine, from); lineTo(spine, to - head) },
            colour, style = stroke
        )
        drawPath(arrowHead(Offset(spine, to), Offset(0f, 1f), head), colour)
    }
    // Return: down the spine to the last link, along to the left gutter, up
    // it with rounded corners, and across into the first row's left edge.
    val lastLink = links.getValue(count - 1).center.y
    val c1y = lastLink
    val c2y = node(0).center.y
    val arriveX = node(0).left
    drawPath(
        Path().apply {
            moveTo(spine, node(count - 1).bottom)
            lineTo(spine, c1y)
            lineTo(leftEdge + corner, c1y)
            // Control point at the gutter corner rounds the turn with radius corner.
            quadraticTo(leftEdge, c1y, leftEdge, c1y - corner)
            lineTo(leftEdge, c2y + corner)
            quadraticTo(leftEdge, c2y, leftEdge + corner, c2y)
            // Stops one head length short so the arrowhead's point lands exactly on the row's left
            // edge.
            lineTo(arriveX - head, c2y)
        },
        colour, style = stroke
    )
    drawPath(arrowHead(Offset(arriveX, c2y), Offset(1f, 0f), head), colour)
}

/** A triangular head of [length] px with its point at [tip], pointing along
 *  the unit vector [pointing]. */
private fun DrawScope.arrowHead(tip: Offset, pointing: Offset, length: Float): Path {
    val width = 5.dp.toPx()
    // For tip (100, 50), pointing (0, 1) and length 7, base is (100, 43).
    val base = tip - pointing * length
    // perpendicular of the direction
    val side = Offset(-pointing.y, pointing.x) * width
    // The base spans twice width across, centred on base.
    return Path().apply {
        moveTo(tip.x, tip.y)
        lineTo(base.x + side.x, base.y + side.y)
        lineTo(base.x - side.x, base.y - side.y)
        close()
    }
}

/** Looks up the standing loop of [event] with [findLoop] off the main
 *  thread; null until the lookup has finished. */
@Composable
fun rememberStandingLoop(
    event: EventSeries,
    findLoop: ((EventSeries) -> RuleLoop)
): RuleLoop? {
    // Reading the latest lambda here lets a new findLoop be used without restarting the lookup.
    val find by rememberUpdatedState(findLoop)
    // The lookup re-runs whenever one of these fields of the event changes;
    // events with an owner have no standing loop.
    val loop by produceState<RuleLoop?>(
        null,
        event.id,
        event.dslRule,
        event.title,
        event.tags,
        event.ownerId
    ) {
        // The owner check skips the lookup entirely.
        value = if (event.ownerId != null) null
        else standingLoopOffMainThread(event, find)
    }
    return loop
}
