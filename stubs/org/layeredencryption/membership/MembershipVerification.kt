// Stands in for the outside layered-encryption library's verdict on a membership log.
package org.layeredencryption.membership

/** What checking a [MembershipLog] found. */
sealed class MembershipVerification {
    /** Every entry checks out; [activeMembers] are the signing keys, in hex, of who is in, in joining order. */
    data class Valid(val activeMembers: List<String>) : MembershipVerification()

    /** The log does not hold together, and why. */
    data class Invalid(val reason: String) : MembershipVerification()
}
