/*
 * Runs the inviter side of pairing inside one traced step. It picks the calendar to invite into
 * from store and takes the publisher from the relay mailbox. It then hands both, with the channel,
 * provider, device keys and code, to PairingFerry.runInviter.
 */
package com.ralrazo.ui.screens.sharing

import com.ralrazo.sharing.CeremonyTrace
import com.ralrazo.sharing.relay.RelayFrameChannel
import org.layeredencryption.pairing.PairingCode
import org.layeredencryption.pairing.PairingFerry

internal suspend fun PairingFlowState.runInviterHandshake(
    trace: CeremonyTrace,
    code: PairingCode,
    channel: RelayFrameChannel,
): PairingFerry.PairingResult {
    return trace.step("running the handshake with the joiner") {
        val cal = calendarToInviteInto(store)
        val publisher = mailboxOf(relayBaseUrl()).publisher
        // Whenever runInviter calls the trailing lambda with h, the lambda defers to
        // awaitSasDecision, and the step yields runInviter's result.
        PairingFerry.runInviter(
            channel, provider, deviceKeys, code,
            cal,
            appVersionCode = 322176,
            logPublisher = publisher,
        ) { h -> awaitSasDecision(h) }
    }
}
