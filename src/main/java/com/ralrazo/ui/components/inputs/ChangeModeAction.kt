/*
 * Adapts TimeEntryState.changeMode into a (ClockMode) -> Unit callback, which converts the hour to
 * the new mode and refreshes both fields.
 */
package com.ralrazo.ui.components.inputs

private class ChangeModeAction(private val state: TimeEntryState) : (ClockMode) -> Unit {
    override fun invoke(mode: ClockMode) {
        state.changeMode(mode)
    }
}
