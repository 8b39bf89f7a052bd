/*
 * Handles one press-and-drag gesture on a two-axis panel. A down seen on the initial pass fires
 * the start callback, then every x and y position, starting with the down point, goes to
 * updateSaturationAndBrightnessFromPointer with both panel size states.
 */
package com.ralrazo.ui.components.inputs

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Listens on the initial pass and consumes the events so parents don't also react to the drag.
internal suspend fun AwaitPointerEventScope.satValPanelPointerInput(
    onInteractionStarted: () -> Unit,
    onSaturationAndBrightnessChanged: (Float, Float) -> Unit,
    panelWidthPx: MutableState<Float>,
    panelHeightPx: MutableState<Float>
) {
    val down = awaitFirstDown(pass = PointerEventPass.Initial)
    // Because the down is consumed on the initial pass, handlers on later passes see it as already
    // consumed, so any that require an unconsumed down skip it.
    down.consume()
    onInteractionStarted()
    updateSaturationAndBrightnessFromPointer(
        onSaturationAndBrightnessChanged,
        panelWidthPx,
        panelHeightPx,
        down.position.x,
        down.position.y
    )
    drag(down.id) { change ->
        change.consume()
        updateSaturationAndBrightnessFromPointer(
            onSaturationAndBrightnessChanged,
            panelWidthPx,
            panelHeightPx,
            change.position.x,
            change.position.y
        )
    }
}
