package com.ralrazo.ui.new_event

import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer-input handler that consumes every pointer event it sees.
 */
internal suspend fun PointerInputScope.consumePointerEventsHandler(): Unit = awaitPointerEventScope {
    // Loops forever, awaiting on the default pass, until the coroutine is cancelled.
    consumeAllPointerEvents()
}
