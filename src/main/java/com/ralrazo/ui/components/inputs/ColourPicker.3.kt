package com.ralrazo.ui.components.inputs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.ralrazo.ui.adaptive.handCursor

/**
 * Two-axis picker for a fixed hue: x gives saturation 0..1 from left to right, and y gives
 * brightness from 1 at the top to 0 at the bottom.
 */
@Composable
private fun SatValPanel(
    hue: Float,
    saturation: Float,
    brightness: Float,
    onSaturationAndBrightnessChanged: (saturation: Float, brightness: Float) -> Unit,
    onInteractionStarted: () -> Unit,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    var panelWidthPx by remember { mutableStateOf(0f) }
    var panelHeightPx by remember { mutableStateOf(0f) }

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .handCursor()
            .onSizeChanged { size ->
                panelWidthPx = size.width.toFloat()
                panelHeightPx = size.height.toFloat()
            }
            .pointerInput(Unit) {
                awaitEachGesture {
                    // Accepting an already-consumed down still starts a drag here, and consuming
                    // it keeps other handlers from acting on the same press.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    down.consume()
                    // Called once per gesture, before the first value is reported.
                    onInteractionStarted()
                    // The vertical axis is inverted. On a 150px-high panel, a touch at y = 30
                    // gives 1 - 0.2 = 0.8 brightness.
                    onSaturationAndBrightnessChanged(
                        (down.position.x / panelWidthPx).coerceIn(0f, 1f),
                        (1f - (down.position.y / panelHeightPx)).coerceIn(0f, 1f)
                    )

                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Main)
                        // The drag ends when the pointer lifts or no change arrives, and the next
                        // gesture then waits for a fresh down.
                        val change = event.changes.firstOrNull() ?: break
                        if (!change.pressed) break

                        change.consume()
                        onSaturationAndBrightnessChanged(
                            (change.position.x / panelWidthPx).coerceIn(0f, 1f),
                            (1f - (change.position.y / panelHeightPx)).coerceIn(0f, 1f)
                        )
                    }
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(150.dp),
            onDraw = {
                // Saturation runs left to right, brightness top to bottom
                drawRect(Brush.horizontalGradient(listOf(Color.White, hsvToColor(hue, 1f, 1f))))
                drawRect(Brush.verticalGradient(listOf(Color.Transparent, Color.Black)))
            }
        )

        // The thumb is shown only after the first measure, while both sizes are still 0 until
        // then.
        if (panelWidthPx > 0f && panelHeightPx > 0f) {
            // The centre is kept 8dp inside each edge so the 16dp circle is never clipped. At
            // saturation 0 it spans 0..16dp.
            val thumbX = with(density) {
                (saturation * panelWidthPx).toDp().coerceIn(8.dp, panelWidthPx.toDp() - 8.dp)
            }
            val thumbY = with(density) {
                ((1f - brightness) * panelHeightPx).toDp().coerceIn(8.dp, panelHeightPx.toDp() - 8.dp)
            }

            Box(
                modifier = Modifier
                    .offset(x = thumbX - 8.dp, y = thumbY - 8.dp)
                    .size(16.dp)
                    .background(
                        color = hsvToColor(hue, saturation, brightness),
                        shape = CircleShape
                    )
                    .border(2.dp, Color.White, CircleShape)
            )
        }
    }
}
