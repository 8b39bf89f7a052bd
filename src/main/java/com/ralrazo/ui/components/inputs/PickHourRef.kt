/*
 * Function object that forwards each picked hour to TimeEntryState.pick.
 */
package com.ralrazo.ui.components.inputs

private class PickHourRef(private val receiver: TimeEntryState) : (Int) -> Unit {
    override fun invoke(hour: Int) = receiver.pick(hour)
}
