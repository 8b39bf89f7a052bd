/*
 * Follows one primary-button mouse press to its release, calling onStart once the drag begins,
 * onMove on every event from then on, and onEnd only if a drag began.
 */
package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.unit.Dp
import kotlin.math.abs

/**
 * Tracks a horizontal mouse left-drag and reports snapped clock hours. The drag only starts after
 * the horizontal movement passes half the touch slop.
 */
suspend fun AwaitPointerEventScope.dragInputGesture(
    hourWidth: Dp,
    onEnd: () -> Unit,
    onStart: (accumulatedClockHour: Float) -> Unit,
    clockHourAt: (localX: Float) -> Float,
    onMove: (accumulatedClockHour: Float) -> Unit,
) {
    // Touch, pen or non-primary presses return without any callback.
    val down = awaitFirstDown(requireUnconsumed = true)
    if (down.type != PointerType.Mouse || !currentEvent.buttons.isPrimaryPressed) return

    val hourWidthPx = hourWidth.toPx()
    val touchSlop = viewConfiguration.touchSlop / 2
    var dragging = false

    while (true) {
        val event = awaitPointerEvent()
        // A vanished pointer ends the gesture without onEnd.
        val change = event.changes.firstOrNull { it.id == down.id } ?: return
        if (!change.pressed) {
            if (dragging) {
                change.consume()
                onEnd()
            }
            break
        }

        // Measured from the press along x only, so vertical motion never starts a drag.
        if (!dragging && abs(change.position.x - down.position.x) > touchSlop) {
            dragging = true
            // Uses the press point: with 60px hours, a press at x=150 passes 2.5 to clockHourAt.
            onStart(snapToQuarter(clockHourAt(down.position.x / hourWidthPx)))
        }

        if (dragging) {
            change.consume()
            onMove(snapToQuarter(clockHourAt(change.position.x / hourWidthPx)))
        }
    }
}
