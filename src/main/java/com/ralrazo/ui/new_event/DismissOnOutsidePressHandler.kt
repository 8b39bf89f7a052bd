package com.ralrazo.ui.new_event

import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer-input handler that runs [dismissOnOutsidePress] inside an
 * await-pointer-event scope.
 */
internal suspend fun PointerInputScope.dismissOnOutsidePressHandler(
    onDismiss: () -> Unit,
): Unit = awaitPointerEventScope {
    // Never returns on its own; it stops only when the pointer-input coroutine is cancelled.
    dismissOnOutsidePress(onDismiss)
}
