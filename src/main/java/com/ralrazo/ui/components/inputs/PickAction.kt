/*
 * Callback that passes a dial value to TimeEntryState.pick, which ends keyboard typing and sets
 * the hour or minute for the current unit.
 */
package com.ralrazo.ui.components.inputs

private class PickAction(private val state: TimeEntryState) : (Int) -> Unit {
    override fun invoke(value: Int) {
        state.pick(value)
    }
}
