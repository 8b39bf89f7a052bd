/*
 * Callback for releasing the dial; TimeEntryState.release then moves the dial from hours to
 * minutes.
 */
package com.ralrazo.ui.components.inputs

private class ReleaseAction(private val state: TimeEntryState) : () -> Unit {
    override fun invoke() {
        state.release()
    }
}
