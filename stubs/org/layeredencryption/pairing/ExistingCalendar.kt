// Stands in for the outside layered-encryption library's description of the calendar an inviter
// brings a newcomer into.
package org.layeredencryption.pairing

import org.layeredencryption.envelope.EpochKeys
import org.layeredencryption.membership.MembershipLog

/** The calendar being shared: its keys and its membership log. */
class ExistingCalendar(val keys: EpochKeys, val log: MembershipLog)
