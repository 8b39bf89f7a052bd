package com.ralrazo.ui.components.date_picker

import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Keeps awaiting pointer events over the card for as long as it's shown.
internal val PickerCardPointerHandler = PointerInputEventHandler {
  // Loops until the coroutine is cancelled; events are awaited, not consumed.
  awaitPointerEventScope { while (true) awaitPointerEvent() }
}
