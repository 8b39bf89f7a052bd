/*
 * Runs the inviter half of the pairing handshake with a browser as one traced step. The calendar
 * to invite into comes from the state's own-devices store. The safety-number check is handed back
 * to the state, which suspends until the user decides.
 */
package com.ralrazo.ui.screens.sharing

import com.ralrazo.sharing.CeremonyTrace
import com.ralrazo.sharing.relay.RelayFrameChannel
import org.layeredencryption.pairing.PairingCode
import org.layeredencryption.pairing.PairingFerry

internal class BrowserHandshake(
    private val trace: CeremonyTrace,
    private val state: PairingFlowState,
    private val code: PairingCode,
) {
    // Runs the inviter side of the pairing handshake over the relay channel.
    suspend operator fun invoke(channel: RelayFrameChannel): PairingFerry.PairingResult =
        trace.step("running the handshake with the browser") {
            // A new calendar and membership log are founded whenever the own-devices store lacks
            // keys for a newcomer or a log.
            PairingFerry.runInviter(
                channel = channel,
                provider = state.provider,
                deviceKeys = state.deviceKeys,
                pairingCode = code,
                existingCalendar = state.calendarToInviteInto(state.ownDevicesStore),
                sasConfirm = state::awaitSasDecision,
            )
        }
}
