package com.ralrazo.ui.adaptive

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntSize

/**
 * Calls [onDoubleClick] (with the click position) when the **mouse** is double-clicked on this
 * element.
 *
 * Only primary-button mouse presses count; touch and stylus input is ignored.
 */
@Composable
fun Modifier.onMouseDoubleClick(onDoubleClick: (Offset) -> Unit): Modifier {
    // The handler reads the callback through this state, so it always calls the latest lambda
    // without restarting pointer input.
    val currentOnDoubleClick = rememberUpdatedState(onDoubleClick)
    val handler = remember(currentOnDoubleClick) {
        val block: PointerInputEventHandler = {
            var lastAt = -1L
            var lastPosition = Offset.Zero
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent()
                    if (event.type != PointerEventType.Press) continue
                    val change = event.changes.firstOrNull() ?: continue
                    // Only mouse presses with the primary button held count.
                    if (change.type != PointerType.Mouse) continue
                    if (!event.buttons.isPrimaryPressed) continue
                    val nearby = (change.position - lastPosition).getDistance() <=
                        viewConfiguration.touchSlop
                    if (lastAt >= 0 &&
                        change.uptimeMillis - lastAt <= viewConfiguration.doubleTapTimeoutMillis &&
                        nearby
                    ) {
                        // Clearing the first-press time makes a third quick click start a new pair
                        // instead of firing again.
                        lastAt = -1L
                        currentOnDoubleClick.value(change.position)
                    } else {
                        // A press that is too late or too far away becomes the new first click.
                        lastAt = change.uptimeMillis
                        lastPosition = change.position
                    }
                }
            }
        }
        block
    }
    // The Unit key keeps the same handler coroutine running across recompositions.
    return this.pointerInput(Unit, handler)
}

/**
 * Variant of [onMouseDoubleClick] that also hands the callback the element's window placement.
 * `at` is the click position, `anchorOf` converts a local rect to window coordinates, and `size`
 * is the element's size. Nothing is called until the element has been positioned.
 */
@Composable
fun Modifier.onMouseDoubleClickInWindow(
    onDoubleClick: (at: Offset, anchorOf: (Rect) -> Rect, size: IntSize) -> Unit,
): Modifier {
    // A one-element array holds the latest coordinates without causing recomposition; the click
    // handler reads it at click time.
    val coords = remember { arrayOfNulls<LayoutCoordinates>(1) }
    val capture = remember(coords) { { lc: LayoutCoordinates -> coords[0] = lc } }
    val withCoords = onGloballyPositioned(capture)
    // A click before the first layout pass finds no coordinates and is dropped.
    val handle: (Offset) -> Unit = remember(coords, onDoubleClick) {
        { at: Offset -> coords[0]?.let { cs -> onDoubleClick(at, { cs.windowRect(it) }, cs.size) } }
    }
    return withCoords.onMouseDoubleClick(handle)
}

/**
 * Maps the two corners separately; a 10x10 rect at the origin of an element placed at window (100,
 * 50) becomes (100, 50)-(110, 60).
 */
fun LayoutCoordinates.windowRect(rect: Rect): Rect =
    Rect(localToWindow(rect.topLeft), localToWindow(rect.bottomRight))

/** Records this element's layout coordinates in [place]. */
internal fun Modifier.trackWindowPlace(place: WindowPlace): Modifier =
    onGloballyPositioned { place.coordinates = it }
