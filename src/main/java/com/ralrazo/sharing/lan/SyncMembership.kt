package com.ralrazo.sharing.lan

import org.layeredencryption.CryptoProvider
import org.layeredencryption.membership.MembershipLog
import org.layeredencryption.membership.MembershipVerification
import org.layeredencryption.toHex

/**
 * Who may take part in a sync round: the active members of the calendar's membership [log],
 * by their signing keys in hex. A log that does not verify lets nobody in.
 */
class SyncMembership(log: MembershipLog, provider: CryptoProvider) {
    val activeMembers: Set<String> =
        (log.verify(provider) as? MembershipVerification.Valid)?.activeMembers?.toSet() ?: emptySet()

    /** Whether [deviceId] is one of the calendar's active members. */
    operator fun contains(deviceId: String): Boolean = deviceId in activeMembers
}
