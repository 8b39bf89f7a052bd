/*
 * No-argument function object that calls TimeEntryState.release on its receiver.
 */
package com.ralrazo.ui.components.inputs

private class ReleaseRef(private val receiver: TimeEntryState) : () -> Unit {
    override fun invoke() = receiver.release()
}
