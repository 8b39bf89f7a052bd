/*
 * Callback that passes the chosen repeated-hour pass to TimeEntryState.pickPass, where anchor
 * later reads it to pick a zone.
 */
package com.ralrazo.ui.components.inputs

private class PickPassAction(private val state: TimeEntryState) : (RepeatedHourPass) -> Unit {
    override fun invoke(pass: RepeatedHourPass) {
        state.pickPass(pass)
    }
}
