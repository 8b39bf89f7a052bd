/*
 * Handles one press-and-drag gesture per call. The first down calls onInteractionStarted, then
 * each x position, starting with the down point, goes to updateHueFromPointer along with the
 * shared bar width state.
 */
package com.ralrazo.ui.components.inputs

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Updates the hue from the horizontal pointer position on press and while dragging.
internal suspend fun AwaitPointerEventScope.hueBarPointerInput(
    onInteractionStarted: () -> Unit,
    onHueChanged: (Float) -> Unit,
    barWidthPx: MutableState<Float>
) {
    val down = awaitFirstDown()
    onInteractionStarted()
    updateHueFromPointer(onHueChanged, barWidthPx, down.position.x)
    // drag returns when this pointer lifts or is cancelled, which ends the gesture, so the caller
    // must run this again for the next one.
    drag(down.id) { change ->
        updateHueFromPointer(onHueChanged, barWidthPx, change.position.x)
    }
}
