package com.ralrazo.help

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarColors
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtMost

// Parts that belong to the whole screen rather than one specific appointment.
val ScreenParts: Set<String> =
    setOf("month-cell", "card", "grid", "header")

// Screen rects of the labeled parts, keyed by part id; empty while nothing is focused.
private fun outlinedParts(
    state: AnnotationState,
    annotations: ScreenAnnotations,
): Map<String, Rect> {
    if (state.focus == null) return emptyMap()
    return annotations.labels.keys.mapNotNull { label ->
        state.parts[PartKey(outlinedOwner(state, label), label)]?.let { label to it }
    }.toMap()
}

// The gutter belongs to the focused day, screen-wide parts to no owner, and
// every other part to the focused item.
private fun outlinedOwner(state: AnnotationState, label: String): Any? =
    when {
        label == "gutter" -> state.focusDay
        label in ScreenParts -> null
        else -> state.focus
    }

// Rects left clear of the dim: the focused card, plus the outlined gutter and
// screen-wide parts unless the view is CouldAppear.
private fun holes(
    state: AnnotationState,
    annotations: ScreenAnnotations,
): List<Rect> {
    val focus = state.focus ?: return emptyList()
    val card = listOfNotNull(state.parts[PartKey(focus, "card")])
    return if (state.view == AnnotationView.CouldAppear) {
        card
    } else {
        card + outlinedParts(state, annotations).filterKeys { it == "gutter" || it in ScreenParts }.values
    }
}

/**
 * Index 0 gives "A" and 2 gives "C", so letters follow the label order.
 */
private fun letterFor(index: Int): String = ('A' + index).toString()

// Widest a label may be; narrower screens shrink it to fit inside the margins.
private val LabelWidth = 224.dp

private val LabelGap = 24.dp
private val ScreenMargin = 20.dp

// Measures the label at a fixed width, places it next to its part and records
// the placement in the holder so the guide drawn behind it can follow.
@Composable
private fun PlacedLabel(
    part: Rect,
    card: Rect,
    bottomLimit: Float,
    colors: CalendarColors,
    content: @Composable () -> Unit,
) {
    val holder = remember { PlacedHolder() }
    val accent = colors.accent
    Layout(
        modifier =
            Modifier
                .fillMaxSize()
                .drawBehind { drawLabelGuide(holder, part, accent) },
        content = content,
        measurePolicy =
            remember(holder, part, card, bottomLimit) {
                MeasurePolicy { measurables, constraints ->
                    val width = LabelWidth.roundToPx().coerceAtMost(constraints.maxWidth - 2 * ScreenMargin.roundToPx())
                    val placeable =
                        measurables.first().measure(Constraints(minWidth = width, maxWidth = width))
                    val size = Size(placeable.width.toFloat(), placeable.height.toFloat())
                    val placement =
                        placeLabel(part, card, size, constraints.maxWidth, bottomLimit - LabelGap.toPx(), LabelGap.toPx(), ScreenMargin.toPx())
                    // The guide drawn behind reads these values, and drawing follows layout, so it
                    // uses this pass's placement.
                    holder.placement = placement
                    holder.height = placeable.height
                    // The layout takes the whole available area so the guide can be drawn anywhere
                    // around the label.
                    layout(constraints.maxWidth, constraints.maxHeight) {
                        placeable.place(placement.topLeft.x.roundToInt(), placement.topLeft.y.roundToInt())
                    }
                }
            },
    )
}
