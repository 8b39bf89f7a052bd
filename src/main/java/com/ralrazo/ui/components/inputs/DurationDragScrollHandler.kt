package com.ralrazo.ui.components.inputs

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.verticalDrag
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handles a single drag-scroll gesture for the Duration WheelPicker.
 *
 * All mutable drag state (lastY, velocityTracker) is scoped to a single [invoke] call
 * so it is never shared across gesture instances.
 *
 * @param onDraggingChanged  Called with true when a drag becomes active.
 * @param coroutineScope     Compose scope used to launch fire-and-forget animation coroutines.
 * @param itemCount          Total number of items in the wheel.
 * @param itemHeightPx       Pixel height of one wheel row.
 * @param scrollOffset       Shared animatable offset for the wheel.
 */
class DurationDragScrollHandler(
    private val onDraggingChanged: (Boolean) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val itemCount: Int,
    private val itemHeightPx: Float,
    private val scrollOffset: Animatable<Float, AnimationVector1D>
) {
    suspend operator fun AwaitPointerEventScope.invoke() {
        val down = awaitFirstDown()
        onDraggingChanged(true)
        // Stop any running wheel animation before the drag takes over.
        coroutineScope.launch {
            scrollOffset.stop()
        }

        // Local state — scoped to this single gesture.
        var lastY = down.position.y
        val velocityTracker = VelocityTracker()
        // The down point seeds the tracker, so the fling velocity also counts movement up to the
        // first drag event.
        velocityTracker.addPosition(down.uptimeMillis, down.position)
        // Offset bounds: highest value = top of list (item index 0 at top), lowest = bottom.
        val maxOffset = 0f
        // Needs itemCount of at least 1, or minOffset lands above maxOffset. With 24 rows of 40
        // px, minOffset is -23 × 40 = -920.
        val minOffset = -(itemCount - 1) * itemHeightPx

        try {
            // This returns when the pointer lifts. Cancellation of this scope throws, which still
            // reaches the finally block.
            verticalDrag(down.id) { change ->
                change.consume()
                // 0.6 multiplier — each wheel item requires ~1.67× the finger drag,
                // giving precise slot-by-slot control.
                val delta = (change.position.y - lastY) * 0.6f
                // Stores the raw finger position, not the scaled one, so each event adds only its
                // own movement since the previous event.
                lastY = change.position.y
                // Move the wheel with the finger, within the offset bounds.
                coroutineScope.launch {
                    snapScrollOffset(scrollOffset, delta, minOffset, maxOffset)
                }
                velocityTracker.addPosition(change.uptimeMillis, change.position)
            }
        } finally {
            // Settle the wheel whether the drag finished or was cancelled.
            coroutineScope.launch {
                // This is launched on the outer scope because the pointer scope may already be
                // cancelled here.
                dragMomentum(scrollOffset, velocityTracker, itemHeightPx, itemCount, onDraggingChanged)
            }
        }
    }
}
