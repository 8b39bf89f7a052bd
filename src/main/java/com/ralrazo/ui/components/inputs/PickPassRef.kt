/*
 * Function object forwarding each chosen repeated-hour pass to TimeEntryState.pickPass.
 */
package com.ralrazo.ui.components.inputs

private class PickPassRef(private val receiver: TimeEntryState) : (RepeatedHourPass) -> Unit {
    override fun invoke(pass: RepeatedHourPass) = receiver.pickPass(pass)
}
