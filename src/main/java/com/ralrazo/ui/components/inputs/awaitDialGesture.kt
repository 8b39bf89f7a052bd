package com.ralrazo.ui.components.inputs

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Follows one pointer gesture: reports every pressed pointer position together
 * with the width to [pick], consuming each change, and calls [release] once no
 * pointer is pressed any more.
 */
internal suspend fun AwaitPointerEventScope.awaitDialGesture(
    pick: State<(Offset, Float) -> Unit>,
    release: State<() -> Unit>,
) {
    val down = awaitFirstDown()
    // Reading the State each time uses the latest callback, and the width is re-read so size
    // changes are followed.
    pick.value(down.position, size.width.toFloat())
    while (true) {
        val event = awaitPointerEvent()
        event.changes.forEach { change ->
            if (change.pressed) {
                pick.value(change.position, size.width.toFloat())
            }
            change.consume()
        }
        // Release fires only when every pointer is up, so lifting one finger of two continues the
        // gesture.
        if (event.changes.none { it.pressed }) {
            release.value()
            return
        }
    }
}
