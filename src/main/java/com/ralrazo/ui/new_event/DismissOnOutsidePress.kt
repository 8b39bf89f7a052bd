package com.ralrazo.ui.new_event

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Calls onDismiss for every fresh press that nothing has consumed yet.
internal suspend fun AwaitPointerEventScope.dismissOnOutsidePress(
    onDismiss: () -> Unit,
) {
    while (true) {
        val e = awaitPointerEvent()
        // Only a press that starts in this event and is not yet consumed counts, so a held finger
        // dismisses once.
        val anyNewPress = e.changes.any { it.pressed && !it.previousPressed && !it.isConsumed }
        if (anyNewPress) onDismiss()
    }
}
