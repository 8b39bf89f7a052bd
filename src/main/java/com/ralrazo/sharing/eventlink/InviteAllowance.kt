package com.ralrazo.sharing.eventlink

import com.ralrazo.entitlements.InvitePool
import com.ralrazo.entitlements.Tier
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.number
import kotlinx.datetime.plus

/**
 * This month's invites: [sent] of [limit], counted against [pool], renewing on [renewsOn].
 */
data class InviteAllowance(
    val sent: Int,
    val limit: Int,
    val pool: InvitePool = InvitePool.Own,
    val renewsOn: LocalDate = LocalDate(1970, 1, 1),
) {
    /** How many can still be sent this month. */
    val left: Int get() = (limit - sent).coerceAtLeast(0)

    /** Whether sending [count] more stays within the allowance. */
    fun allows(count: Int): Boolean = over(count) == 0

    /** By how many sending [count] more goes past the allowance; 0 when it does not. */
    fun over(count: Int): Int = (count - left).coerceAtLeast(0)

    companion object {
        /** The allowance of [tier] with [sent] already sent in the month of [today]. */
        fun of(tier: Tier, sent: Int, today: LocalDate): InviteAllowance =
            InviteAllowance(sent, tier.monthlyInvites, tier.invitePool, LocalDate(today.year, today.month, 1).plus(DatePeriod(months = 1)))

        /** The key invites are counted under: the month of [date], as "2026-03". */
        fun monthKey(date: LocalDate): String = "${date.year}-${date.month.number.toString().padStart(2, '0')}"
    }
}
