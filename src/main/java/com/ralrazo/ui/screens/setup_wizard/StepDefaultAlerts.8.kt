package com.ralrazo.ui.screens.setup_wizard

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.ralrazo.alarm.AlarmRingingScreen
import kotlin.time.Instant

/**
 * Ringing preview rendered as a scaled-down full screen.
 *
 * The ringing screen is laid out at a fixed 412×820dp size and `graphicsLayer`-scaled,
 * from its top-left corner, to the measured width of the available box.
 */
@Composable
private fun ringingPreviewContent(
    eventName: String,
    headline: String,
    at: Instant,
    scope: BoxWithConstraintsScope,
) {
    // Dp divided by Dp gives a plain Float. A 206dp-wide box gives 0.5, so the 820dp height draws
    // as 410dp.
    val scale = scope.maxWidth / 412.dp
    Box(
        modifier = Modifier
            .wrapContentSize(Alignment.TopStart, unbounded = true)
            .requiredSize(412.dp, 820.dp)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
                // Scaling from the top-left keeps the shrunk screen anchored where TopStart placed
                // it. The default center origin would pull it away from the corner.
                transformOrigin = TransformOrigin(0f, 0f)
            },
    ) {
        // The empty lambdas make the preview's actions do nothing.
        AlarmRingingScreen(
            eventName,
            headline,
            {},
            {},
            "Health",
            "10:00",
            now = at,
        )
    }
    // Overlay that consumes pointer input so the preview cannot be interacted with.
    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    // The loop only ends when the pointerInput coroutine is cancelled.
                    while (true) awaitPointerEvent().changes.forEach { it.consume() }
                }
            },
    )
}
