package com.ralrazo.ui.components.inputs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.ralrazo.ui.adaptive.handCursor
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.asComposeColor

/**
 * Horizontal hue slider: reports hues in 0..360 as the pointer presses or drags, and draws a thumb
 * at the current hue.
 */
@Composable
private fun HueBar(
    hue: Float,
    onHueChanged: (Float) -> Unit,
    onInteractionStarted: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Full-saturation, full-value sweep of every hue - the classic rainbow strip.
    val hueGradientColors =
        remember { List(7) { hsvToColor(hue = it * 60f, saturation = 1f, value = 1f) } }
    // Stays 0 until the first layout pass, so input and the thumb are skipped until then to avoid
    // dividing by zero.
    var barWidthPx by remember { mutableStateOf(0f) }
    val density = LocalDensity.current

    Box(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .handCursor()
            .onSizeChanged { barWidthPx = it.width.toFloat() }
            .background(Brush.horizontalGradient(hueGradientColors))
            .pointerInput(Unit) {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // Called on every press, before any hue is reported.
                    onInteractionStarted()
                    // Map the horizontal pointer position onto the 0..360 hue range.
                    if (barWidthPx > 0f) {
                        // With a 300px bar, x = 75 gives 90. The clamp covers pointers past either
                        // end.
                        onHueChanged((down.position.x / barWidthPx * 360f).coerceIn(0f, 360f))
                    }
                    // The drag keeps tracking outside the bar, so the clamp on the next update
                    // matters.
                    drag(down.id) { change ->
                        if (barWidthPx > 0f) {
                            onHueChanged((change.position.x / barWidthPx * 360f).coerceIn(0f, 360f))
                        }
                        change.consume()
                    }
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        if (barWidthPx > 0f) {
            // The thumb centre is clamped to 12dp from each edge, so the 24dp circle stays inside
            // the rounded bar at hue 0 and 360.
            val thumbX = with(density) { (hue / 360f * barWidthPx).toDp() }
                .coerceIn(12.dp, with(density) { barWidthPx.toDp() } - 12.dp)
            // The offset subtracts 12dp to turn the centre position into the thumb's left edge.
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .offset(x = thumbX - 12.dp)
                    .size(24.dp)
                    .background(hsvToColor(hue = hue, saturation = 1f, value = 1f), CircleShape)
                    .border(2.dp, Color.White, CircleShape),
            )
        }
    }
}

/** Converts HSV to a Compose [Color], routing the conversion through the app's own [Colour]. */
private fun hsvToColor(hue: Float, saturation: Float, value: Float): Color =
    Colour.fromHsv(hue, saturation, value).asComposeColor()
