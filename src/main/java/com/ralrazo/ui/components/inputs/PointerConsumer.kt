/*
 * Consumes every change in every pointer event that reaches this handler, for as long as its input
 * coroutine runs.
 */
package com.ralrazo.ui.components.inputs

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Consumes every pointer change that reaches the card.
 */
@OptIn(ExperimentalComposeUiApi::class)
private object PointerConsumer : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                // A consumed change is one KeepOnPressHandler's check skips, so presses consumed
                // here do not call keep.
                event.changes.forEach { it.consume() }
            }
        }
    }
}
