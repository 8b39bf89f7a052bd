/*
 * Forwards each emitted Int to the pairing flow's peopleChanged, ignoring the value itself.
 */
package com.ralrazo.ui.screens.sharing

import kotlinx.coroutines.flow.FlowCollector

private class PeopleChangedCollector(
    private val flow: PairingFlowState
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) { flow.peopleChanged() }
}
