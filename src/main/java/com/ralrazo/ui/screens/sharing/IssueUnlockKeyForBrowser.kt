/*
 * Passes a finished pairing result, the relay intermediary and the rendezvous string straight
 * through to issueWebUnlockKey on this PairingFlowState.
 */
package com.ralrazo.ui.screens.sharing

import com.ralrazo.sharing.relay.HandshakeIntermediary
import org.layeredencryption.pairing.PairingFerry

internal suspend fun PairingFlowState.issueUnlockKeyForBrowser(
    intermediary: HandshakeIntermediary,
    rendezvous: String,
    result: PairingFerry.PairingResult,
) {
    issueWebUnlockKey(intermediary, rendezvous, result)
}
