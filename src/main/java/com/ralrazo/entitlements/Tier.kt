package com.ralrazo.entitlements

/**
 * The access tiers, lowest first: declaration order is rank, so [atLeast] and the tier picker
 * follow it.
 *
 * @property displayName the plan's name as the app shows it.
 * @property sharedMemberLimit how many people a calendar can be shared with (0: no sharing).
 * @property monthlyInvites how many event invites can be sent a month (0: none).
 * @property invitePool whose allowance the monthly invites are counted against.
 */
enum class Tier(
    val displayName: String,
    val sharedMemberLimit: Int,
    val monthlyInvites: Int,
    val invitePool: InvitePool,
) {
    Free("Free", 0, 0, InvitePool.Own),
    Duo("Duo", 1, 150, InvitePool.Own),
    Family("Family", 5, 300, InvitePool.Household),
    Os("Open Source", 10, 500, InvitePool.Team),
    ;

    /** The higher of this tier and [other]. */
    fun atLeast(other: Tier): Tier = if (other.ordinal > ordinal) other else this

    /** Whether this tier ranks at or above [other]. */
    fun includes(other: Tier): Boolean = ordinal >= other.ordinal
}

/** Whose monthly invite allowance a tier's invites come from. */
enum class InvitePool { Own, Household, Team }
