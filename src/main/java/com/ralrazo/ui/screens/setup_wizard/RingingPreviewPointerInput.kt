package com.ralrazo.ui.screens.setup_wizard

import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Awaits pointer events indefinitely without consuming them.
internal val ringingPreviewPointerInput = PointerInputEventHandler {
     // Loops until the coroutine is cancelled, and never consumes events.
     awaitPointerEventScope {
          while(true) {
            awaitPointerEvent()
          }
        }
}
