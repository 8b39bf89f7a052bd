/*
 * Runs the joiner side of pairing inside one traced step. It mirrors the inviter path but passes
 * no calendar or version code, and it takes the relay mailbox's fetcher instead of its publisher.
 */
package com.ralrazo.ui.screens.sharing

import com.ralrazo.sharing.CeremonyTrace
import com.ralrazo.sharing.relay.RelayFrameChannel
import org.layeredencryption.pairing.PairingCode
import org.layeredencryption.pairing.PairingFerry

internal suspend fun PairingFlowState.runJoinerHandshake(
    trace: CeremonyTrace,
    code: PairingCode,
    channel: RelayFrameChannel,
): PairingFerry.PairingResult {
    return trace.step("running the handshake with the inviter") {
        val fetcher = mailboxOf(relayBaseUrl()).fetcher
        // The PairingResult from runJoiner becomes the step's value and is returned, while
        // awaitSasDecision answers the lambda.
        PairingFerry.runJoiner(
            channel, provider, deviceKeys, code,
            logFetcher = fetcher,
        ) { h -> awaitSasDecision(h) }
    }
}
