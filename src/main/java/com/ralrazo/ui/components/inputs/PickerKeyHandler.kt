/*
 * Maps key-down events to callbacks: Escape calls cancel, and either Enter key calls keep.
 */
package com.ralrazo.ui.components.inputs

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Escape cancels; Enter keeps. */
private class PickerKeyHandler(
    private val onCancel: () -> Unit,
    private val onKeep: () -> Unit,
) : (KeyEvent) -> Boolean {
    @OptIn(ExperimentalComposeUiApi::class)
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events return false, so each press fires a callback once, not twice.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            // Returning true reports the event as handled, while every other key returns false.
            Key.Escape -> { onCancel(); true }
            Key.Enter, Key.NumPadEnter -> { onKeep(); true }
            else -> false
        }
    }
}
