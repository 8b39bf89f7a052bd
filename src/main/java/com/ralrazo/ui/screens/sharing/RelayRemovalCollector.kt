/*
 * Calls the pairing flow's refreshRelayRemoval for each emitted Int, whose value goes unused.
 */
package com.ralrazo.ui.screens.sharing

import kotlinx.coroutines.flow.FlowCollector

private class RelayRemovalCollector(
    private val flow: PairingFlowState
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) { flow.refreshRelayRemoval() }
}
