package com.ralrazo.ui.screens.calendar_view.year_view

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

/**
 * Root-level pointer tracker: non-consuming (runs in the `Initial` pass).
 * Tracks the pointer position for hover resolution and closes the popup on
 * a press outside the card.
 */
private suspend fun AwaitPointerEventScope.trackDayCardHost(popover: YearDayPopoverState) {
    while (true) {
        // The Initial pass sees events before children do, so presses the card consumes still
        // arrive here.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val position = event.changes.firstOrNull()?.position
        popover.pointerAt = if (event.type == PointerEventType.Exit) null else position
        // Forget the hovered day once the pointer is no longer over its cell.
        popover.hovered = popover.hovered?.takeIf { hovered ->
            popover.pointerAt?.let { hovered.cell.contains(it) } == true
        }
        if (event.type == PointerEventType.Press && position != null) {
            // A null card yields null rather than false, so nothing closes. Only a press outside
            // known card bounds closes.
            if (popover.card?.contains(position) == false) popover.close()
        }
    }
}
