/*
 * Listens to pointer events in a loop and, on each secondary-button press, consumes the changes
 * and sets the menu-open flag to true.
 */
package com.ralrazo.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.isSecondaryPressed

/** A secondary (right-button) press consumes the event and opens the tag row's menu. */
private suspend fun AwaitPointerEventScope.pointerTagRowPressHandler(
    menuOpen: MutableState<Boolean>,
) {
    // Runs until the enclosing coroutine is cancelled; other event types and buttons are ignored.
    while (true) {
        val press = awaitPointerEvent()
        if (press.type == PointerEventType.Press && press.buttons.isSecondaryPressed) {
            press.changes.forEach(PointerInputChange::consume)
            menuOpen.value = true
        }
    }
}
