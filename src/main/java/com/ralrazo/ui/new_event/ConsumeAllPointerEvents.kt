/*
 * Marks every change of each incoming pointer event as consumed, looping until the coroutine is
 * cancelled.
 */
package com.ralrazo.ui.new_event

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.consumeAllPointerEvents() {
    while (true) {
        awaitPointerEvent().changes.forEach { it.consume() }
    }
}
