/*
 * Wraps the outside-tap close check as a pointer input handler bound to one picker state and
 * coordinate holder.
 */
package com.ralrazo.ui.new_event

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates

private class OutsideTapHandler(
    private val picker: SpanPickerState,
    private val placed: MutableState<LayoutCoordinates?>,
) : PointerInputEventHandler {
    /**
     * Reruns closeOnOutsideTap for each new gesture, so every tap is checked.
     */
    override suspend fun PointerInputScope.invoke() =
        awaitEachGesture { closeOnOutsideTap(picker, placed) }
}
