// Stands in for the outside layered-encryption library's context ids: the stable id of a
// calendar, taken from its membership log's founding entry.
package org.layeredencryption.pairing

import org.layeredencryption.CryptoProvider
import org.layeredencryption.membership.MembershipLog
import org.layeredencryption.toHex

object ContextId {
    /** The calendar's id: the hash of its founding entry, in hex. Every later entry keeps it. */
    fun forCalendar(provider: CryptoProvider, log: MembershipLog): String =
        provider.sha256("calendar-context".encodeToByteArray() + log.entries.first().encode()).toHex()
}
