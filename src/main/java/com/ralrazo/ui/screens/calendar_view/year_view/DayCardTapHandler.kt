/*
 * Supplies a pointer-input handler for the day card whose tap detector has an empty onTap
 * callback.
 */
package com.ralrazo.ui.screens.calendar_view.year_view

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Consumes taps on the card. */
private object DayCardTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Presses are still consumed here even though onTap does nothing.
        detectTapGestures(onTap = {})
    }
}
