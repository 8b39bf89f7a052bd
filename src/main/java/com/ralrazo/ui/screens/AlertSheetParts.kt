/*
 * Turns the alert strip's pointer events into either a one-finger drag or a two-finger pinch zoom.
 * It keeps the latest x of each finger by id. A second finger switches to pinching, any lift ends
 * pinch and drag, and the function returns once no finger is left. Window start and span are only
 * read and changed through the passed lambdas.
 */
package com.ralrazo.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerId
import kotlin.math.abs

private suspend fun AwaitPointerEventScope.awaitAlertStripGesture(
    windowSpan: () -> Float,
    minSpan: Float,
    maxSpan: Float,
    clampWindow: (Float, Float) -> Float,
    widthPx: Float,
    onWindowChange: (Float, Float) -> Unit,
    slop: Float,
    onDrag: (Float) -> Unit,
    windowStart: () -> Float
) {
    val down = awaitFirstDown()
    // Last x for each pointer id. mutableMapOf keeps insertion order, so the first two values
    // belong to the two earliest fingers still down.
    val pointers = mutableMapOf(down.id to down.position.x)
    val dragStartX = down.position.x
    var pinching = false
    var dragStarted = false
    var pinchStartDist = 1f
    var pinchStartSpan = windowSpan()
    var pinchAnchorMinute = 0f

    // Abstand der ersten zwei Finger, mindestens 1.
    fun pinchDist(): Float {
        val p = pointers.values.toList()
        return if (p.size >= 2) abs(p[0] - p[1]).coerceAtLeast(1f) else 1f
    }

    fun pinchMid(): Float {
        val p = pointers.values.toList()
        return if (p.size >= 2) (p[0] + p[1]) / 2f else p.firstOrNull() ?: 0f
    }

    // Bildet x auf eine Minute im sichtbaren Fenster ab: linke Kante = Fenster-Anfang.
    fun minuteAt(x: Float): Float = windowStart() + (x / widthPx) * windowSpan()

    while (true) {
        val event = awaitPointerEvent()
        for (change in event.changes) {
            if (change.pressed) {
                val isNewPointer = change.id !in pointers
                pointers[change.id] = change.position.x
                if (isNewPointer && pointers.size == 2) {
                    // Zweiter Finger startet das Pinchen und bricht das Ziehen ab.
                    pinching = true
                    dragStarted = false
                    pinchStartDist = pinchDist()
                    pinchStartSpan = windowSpan()
                    pinchAnchorMinute = minuteAt(pinchMid())
                }
            } else {
                pointers.remove(change.id)
                if (pinching || dragStarted) {
                    pinching = false
                    dragStarted = false
                }
            }
        }
        // Every finger has lifted, so the gesture is over.
        if (pointers.isEmpty()) return

        when {
            pinching -> {
                event.changes.forEach { it.consume() }
                // Span scales inversely with finger spread: 60 minutes at a 100 px spread becomes
                // 30 minutes at 200 px, then is clamped to minSpan..maxSpan. The new start keeps
                // the anchor minute under the current midpoint.
                val newSpan = (pinchStartSpan / (pinchDist() / pinchStartDist)).coerceIn(minSpan, maxSpan)
                onWindowChange(
                    clampWindow(pinchAnchorMinute - (pinchMid() / widthPx) * newSpan, newSpan),
                    newSpan
                )
            }
            pointers.size == 1 -> {
                // After a pinch, the finger left may be the second one. Dragging resumes only once
                // it is slop away from the first finger's down x.
                val x = pointers[down.id] ?: pointers.values.first()
                if (!dragStarted) {
                    // Below the slop nothing is consumed, so other handlers still get the events.
                    if (abs(x - dragStartX) < slop) continue
                    dragStarted = true
                }
                event.changes.forEach { it.consume() }
                onDrag(x)
            }
        }
    }
}
