package com.ralrazo.ui.screens.sharing

import com.ralrazo.sharing.CeremonyTrace
import com.ralrazo.sharing.relay.HandshakeIntermediary
import org.layeredencryption.pairing.PairingFerry

// Once the handshake with the browser has finished: leaves the browser its
// unlock key, then records the install id collected from the browser.
internal class LinkingOutcome(
    private val trace: CeremonyTrace,
    private val state: PairingFlowState,
) {
    /**
     * Runs only after the handshake has produced a result, which this step needs for both the
     * browser's unlock key and the master key.
     */
    suspend operator fun invoke(
        intermediary: HandshakeIntermediary,
        rendezvous: String,
        result: PairingFerry.PairingResult,
    ) {
        trace.step("leaving the browser its unlock key") {
            state.issueUnlockKeyForBrowser(intermediary, rendezvous, result)
        }

        // Assigned only after the unlock step has returned, using the same rendezvous and the
        // handshake's master key.
        state.linkedInstallId = state.collectInstallId(intermediary, rendezvous, result.masterKey)
    }
}
