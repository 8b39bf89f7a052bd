/*
 * Function object that forwards each clock mode to TimeEntryState.changeMode.
 */
package com.ralrazo.ui.components.inputs

private class ChangeModeRef(private val receiver: TimeEntryState) : (ClockMode) -> Unit {
    override fun invoke(mode: ClockMode) = receiver.changeMode(mode)
}
