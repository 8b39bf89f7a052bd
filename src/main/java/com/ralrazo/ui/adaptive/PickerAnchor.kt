/*
 * Records where a pressed element sits so that a picker can open next to it. The modifier caches
 * the element's latest layout coordinates. On each new press it writes the element's window and
 * screen bounds into the shared PickerAnchor. If the element is no longer attached, both bounds
 * are set to null.
 */
package com.ralrazo.ui.adaptive

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.unit.toSize

internal class PickerAnchor {
    /**
     * Bounds in window coordinates. Null before any press, or when the pressed element was
     * detached.
     */
    var bounds by mutableStateOf<Rect?>(null)

    var screenBounds by mutableStateOf<Rect?>(null)
}

/**
 * Привязка пикера к элементу, из-за которого он открылся.
 */
internal val LocalPickerAnchor = staticCompositionLocalOf { PickerAnchor() }

/**
 * При нажатии на элемент записывает в [LocalPickerAnchor] его границы в окне и на экране.
 */
internal fun Modifier.anchorsPicker(): Modifier = composed {
    val anchor = LocalPickerAnchor.current
    // A one-slot array, kept across recompositions, holds the coordinates without being observable
    // state.
    val node = remember { arrayOfNulls<LayoutCoordinates>(1) }
    this
        .onGloballyPositioned { node[0] = it }
        .pointerInput(Unit) {
            awaitEachGesture {
                // Listens on the Initial pass and accepts consumed downs, so the press is seen
                // before children such as clickable content handle it.
                awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                val attached = node[0]?.takeIf { it.isAttached }
                anchor.bounds = attached?.boundsInWindow()
                // The top-left corner comes from positionOnScreen and the size from the layout
                // size.
                anchor.screenBounds = attached?.let { Rect(it.positionOnScreen(), it.size.toSize()) }
            }
        }
}
