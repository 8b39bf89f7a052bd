/*
 * Mirrors pointer enter and exit events on the card into the popover's onCard flag.
 */
package com.ralrazo.ui.screens.calendar_view.year_view

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

private suspend fun AwaitPointerEventScope.trackCardHover(popover: YearDayPopoverState) {
    // Runs until the pointer-input coroutine is cancelled; other event types leave the flag
    // unchanged.
    while (true) {
        val event = awaitPointerEvent()
        when (event.type) {
            PointerEventType.Enter -> popover.onCard = true
            PointerEventType.Exit -> popover.onCard = false
            else -> {}
        }
    }
}
