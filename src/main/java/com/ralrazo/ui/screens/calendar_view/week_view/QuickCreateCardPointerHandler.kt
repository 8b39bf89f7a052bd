/*
 * Consumes the first press of every gesture and ignores later events, so handlers that wait for an
 * unconsumed down, such as dragInputGesture, never start from that press.
 */
package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

object QuickCreateCardPointerHandler : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() = awaitEachGesture {

        // Consume the down event of every gesture.
        awaitFirstDown().consume()
    }
}
