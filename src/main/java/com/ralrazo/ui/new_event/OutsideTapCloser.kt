package com.ralrazo.ui.new_event

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Closes the open picker on a tap outside the paired fields' window bounds. Listens on
 * [PointerEventPass.Initial], ahead of the child handlers, and closes only if the up event
 * is not consumed.
 */
internal suspend fun AwaitPointerEventScope.closeOnOutsideTap(
    picker: SpanPickerState,
    placed: MutableState<LayoutCoordinates?>,
) {
    // requireUnconsumed = false lets an already consumed down still start this check.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    if (!picker.isOpen) return
    // Without attached coordinates the tap has no window position to compare, so it is ignored.
    val coords = placed.value?.takeIf { it.isAttached } ?: return
    val inWindow = coords.localToWindow(down.position)
    val pair = picker.pairBounds
    // Taps inside the paired fields don't dismiss.
    if (pair != null && inWindow in pair) return
    // A cancelled gesture (null) or a consumed up leaves the picker open.
    if (waitForUpOrCancellation(pass = PointerEventPass.Initial)?.isConsumed == false) picker.close()
}
