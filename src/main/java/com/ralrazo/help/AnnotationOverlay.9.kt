package com.ralrazo.help

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarColors
import kotlin.math.min
import kotlin.math.roundToInt

// Draw, placement and measure lambdas for the placed label connector, the ghost
// letters, the dashed border and the annotation bar divider.

private val LabelWidth = 0.dp
private val ScreenMargin = 0.dp

// Draws the connector line from the label card to the annotated part, ending in a dot.
private fun placedLabelDraw(
    holder: PlacedHolder, part: Rect, accent: Color
): DrawScope.() -> Unit = draw@{
    val placement = holder.placement ?: return@draw
    // The card is LabelWidth wide but never wider than the canvas minus ScreenMargin on each side.
    val width = min(LabelWidth.toPx(), size.width - 2 * ScreenMargin.toPx())
    val leftBound = placement.topLeft.x + 16.dp.toPx()
    val rightBound = placement.topLeft.x + width - 16.dp.toPx()
    // The line leaves the card at least 16dp inside either card edge, under the part's centre
    // where possible.
    val anchorX = part.center.x.coerceIn(leftBound, rightBound)
    // A card below the part connects from its top edge; a card above connects from its bottom
    // edge.
    val boxY = if (placement.below) placement.topLeft.y
    else placement.topLeft.y + holder.height
    // The dot stays 4dp inside the part's left and right edges, even when the card is offset.
    val tipX = anchorX.coerceIn(part.left + 4.dp.toPx(), part.right - 4.dp.toPx())
    // The dot sits 3dp off the part edge that faces the card.
    val tipY = if (placement.below) part.bottom + 3.dp.toPx()
    else part.top - 3.dp.toPx()
    val rootY = boxY
    val from = Offset(anchorX, rootY)
    val to = Offset(tipX, tipY)
    drawLine(
        color = accent, start = from, end = to,
        strokeWidth = 1.5.dp.toPx())
    drawCircle(color = accent, radius = 2.6.dp.toPx(), center = to)
}

/**
 * Centres the ghost vertically on the anchor; e.g. centre 200px, height 50px gives y 175.
 */
private fun ghostPlace(
    placeable: Placeable, x: Int, anchor: Rect
): Placeable.PlacementScope.() -> Unit = {
    placeable.place(
        x, (anchor.center.y - placeable.height / 2f).roundToInt())
}

private fun ghostMeasure(
    anchor: Rect, before: Boolean
): MeasureScope.(Measurable, Constraints) -> MeasureResult = { measurable, incoming ->
    val placeable = measurable.measure(incoming.copy(minWidth = 0, minHeight = 0))
    val x = if (before) {
        // Right edge 6dp left of the anchor; e.g. left 100px, 6dp = 18px, width 40px gives x 42.
        anchor.left.roundToInt() - 6.dp.roundToPx() - placeable.width
    } else {
        anchor.right.roundToInt() + 6.dp.roundToPx()
    }
    layout(placeable.width, placeable.height) {
        ghostPlace(
            placeable = placeable, x = x, anchor = anchor)(this)
    }
}

/**
 * Inset by half the stroke width so the outer half of the stroke is not cut off at the bounds.
 */
private fun dashedBorder(color: Color): DrawScope.() -> Unit = {
    val outer = 1.5.dp.toPx()
    drawRoundRect(
        color = color,
        topLeft = Offset(outer / 2, outer / 2),
        size = Size(size.width - outer, size.height - outer),
        cornerRadius = CornerRadius(6.dp.toPx()),
        style = Stroke(
            width = outer,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx()))
        )
    )
}

/**
 * A single 1dp line along the top edge only.
 */
private fun annotationBarBorder(colors: CalendarColors): DrawScope.() -> Unit = {
    drawLine(
        color = colors.border,
        start = Offset.Zero,
        end = Offset(size.width, 0f),
        strokeWidth = 1.dp.toPx()
    )
}
