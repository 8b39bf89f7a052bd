/*
 * Watches the pointer stream and calls the keep callback for each event that carries a fresh,
 * unconsumed press.
 */
package com.ralrazo.ui.components.inputs

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Fires [onKeep] on any new press that wasn't already consumed.
 */
@OptIn(ExperimentalComposeUiApi::class)
private class KeepOnPressHandler(private val onKeep: () -> Unit) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // The loop never exits by itself and ends only when the pointer input coroutine is
            // cancelled.
            while (true) {
                val event = awaitPointerEvent()
                val pressed = event.changes.any {
                    // Only the down transition counts, and changes another handler already
                    // consumed are skipped.
                    it.pressed && !it.previousPressed && !it.isConsumed
                }
                if (pressed) onKeep()
            }
        }
    }
}
