/*
 * Function object that forwards each offset step to TimeEntryState.stepOffset.
 */
package com.ralrazo.ui.components.inputs

private class StepOffsetRef(private val receiver: TimeEntryState) : (Int) -> Unit {
    override fun invoke(offset: Int) = receiver.stepOffset(offset)
}
