package com.ralrazo.help

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarColors
import com.ralrazo.brand.BrandColors

/** Dims the whole screen and cuts a hole for each annotated part of the interface. */
private fun DrawScope.drawScrimAndHoles(
    state: AnnotationState,
    annotations: ScreenAnnotations,
    /** The boundaries of the outlined windows, by host id. */
    outlined: Map<String, Rect>,
    /** The overlay's origin, so window coordinates become draw coordinates. */
    origin: Offset,
    colors: CalendarColors,
) {
    // Hole bounds are in window coordinates, and subtracting the overlay origin maps them into
    // this scope; a hole at (100, 300) with origin (0, 80) is drawn at (100, 220).
    val holes = holes(state, annotations).map { it.translate(-origin) }

    // One rounded hole for every annotated control.
    val cutouts = Path().apply {
        // EvenOdd makes the full-screen rectangle plus each hole fill only where they do not
        // overlap, so every hole comes out transparent inside the scrim.
        fillType = PathFillType.EvenOdd
        addRect(Rect(Offset.Zero, this@drawScrimAndHoles.size))
        for (hole in holes) {
            addRoundRect(
                RoundRect(hole.inflate(3.dp.toPx()), CornerRadius(10.dp.toPx())),
            )
        }
    }
    drawPath(cutouts, AnnotationScrim)

    // Outlines are drawn only in the on-screen view.
    if (state.view != AnnotationView.OnScreen) return
    val stroke = OutlineStroke.toPx()
    val dash = PathEffect.dashPathEffect(
        floatArrayOf(6.dp.toPx(), 4.dp.toPx()),
        phase = 0f,
    )
    // Every outlined window, boundaries translated into draw coordinates.
    for ((hostId, bounds) in outlined) {
        // Growing by the stroke width plus 1dp keeps the centred stroke just outside the window;
        // with a 2dp stroke each side grows 3dp.
        val rect = bounds.translate(-origin).inflate(stroke + 1.dp.toPx())
        // The open part gets a solid outline, the others a dashed one.
        val open = hostId == state.openPart
        drawRoundRect(
            color = colors.accent,
            topLeft = rect.topLeft,
            size = rect.size,
            cornerRadius = CornerRadius(5.dp.toPx()),
            style = Stroke(
                width = stroke,
                pathEffect = if (open) null else dash,
            ),
        )
    }
}

private val AnnotationScrim = BrandColors.Light.ink.copy(alpha = 0.45f)
private val OutlineStroke = 2.dp

@Composable
private fun AnnotationLabelItem(
    label: AnnotationLabel,
    colors: CalendarColors,
    help: HelpModeState,
) {
    AnnotationLabelCard(label, colors, onHelpPage = { help.open(label.helpTopic) })
}

/** Switches the annotation view and closes any open part. */
private fun selectAnnotationView(state: AnnotationState, view: AnnotationView) {
    state.view = view
    // Switching views always closes the open part, so nothing stays open across views.
    state.openPart = null
}

/** Records the bar's top edge in window coordinates. */
private fun recordBarTop(barTop: MutableFloatState, coordinates: LayoutCoordinates) {
    barTop.floatValue = coordinates.boundsInWindow().top
}
