package com.ralrazo.ui.screens.base_event.share

import com.ralrazo.entitlements.InvitePool
import com.ralrazo.sharing.eventlink.InviteAllowance
import com.ralrazo.sharing.eventlink.InviteCost
import kotlinx.datetime.LocalDate

/**
 * The wording for the monthly invite allowance: what a send costs, what is left this month,
 * and when the allowance renews.
 */
internal object InviteAllowanceWords {

    /** Text for when no invites are left this month. */
    const val NONE_LEFT = "No invites left this month"

    /**
     * What this send will cost, and what is left this month. Null when there is nothing to send;
     * a line marked [Line.over] when the send goes past the allowance.
     */
    fun sheet(cost: InviteCost, allowance: InviteAllowance): Line? {
        // An empty send gets no line, even when the allowance is used up.
        if (cost.total == 0) return null
        val over = allowance.over(cost.total)
        // Going over replaces the whole breakdown. Only the excess is shown, e.g. 7 to send with 5
        // left says "2 over".
        return if (over > 0) {
            Line(
                text = "Sorry, this is $over over your monthly invite limit.",
                over = true,
            )
        } else {
            Line(text = "${sends(cost)}\n${left(allowance)}")
        }
    }

    /**
     * The allowance summary: a note when the plan has no invites, the renewal date once all of
     * them are sent, and otherwise how many have been sent so far.
     */
    fun screen(allowance: InviteAllowance): String {
        // Checked before left == 0, so a plan with no invites never shows a renewal date.
        if (allowance.limit == 0) {
            return "Sending new invites is part of Calendite Plus. Publishing changes to this event still works."
        }
        if (allowance.left == 0) {
            return "${whoHasSent(allowance.pool)} all ${count(allowance.limit)} " +
                "invites this month. You can add people again on " +
                "${dayAndMonth(allowance.renewsOn)}. Publishing changes to this event still works."
        }
        return "${whoHasSent(allowance.pool)} ${count(allowance.sent)} of ${count(allowance.limit)} invites " +
            "this month. Adding someone uses one. Publishing changes to this event uses none."
    }

    /**
     * Text for the Anyone box. When [capacity] reaches [held] plus what is left, it says this
     * takes all remaining invites and when more arrive; otherwise it says how many are left.
     */
    fun anyone(capacity: Int, held: Int, allowance: InviteAllowance): String =
        if (capacity >= held + allowance.left) {
            "That is all ${count(allowance.left)} ${invites(allowance.left)} " +
                "${whoHas(allowance.pool).lowercase()} left this month. " +
                "More on ${dayAndMonth(allowance.renewsOn)}."
        } else {
            "${whoHas(allowance.pool)} ${count(allowance.left)} of ${count(allowance.limit)} invites left this month."
        }

    /** Who owns the pool, as the subject of the sentence. */
    private fun whoHas(pool: InvitePool): String = when (pool) {
        InvitePool.Own -> "You have"
        InvitePool.Household -> "Your household has"
        InvitePool.Team -> "Your team has"
    }

    /** The past tense of the same declaration. */
    private fun whoHasSent(pool: InvitePool): String = when (pool) {
        InvitePool.Own -> "You have sent"
        InvitePool.Household -> "Your household has sent"
        InvitePool.Team -> "Your team has sent"
    }

    /**
     * The count goes through count, so large numbers get digit grouping here too.
     */
    private fun plural(n: Int, one: String, many: String): String =
        "${count(n)} ${if (n == 1) one else many}"

    private fun invites(n: Int): String = if (n == 1) "invite" else "invites"

    /**
     * Groups digits in threes from the right, so 12345 becomes "12,345" and 999 stays "999".
     */
    private fun count(n: Int): String = n.toString().reversed().chunked(3).joinToString(",").reversed()

    /** "1 August". */
    internal fun dayAndMonth(date: LocalDate): String {
        // Month names come from the enum, so AUGUST becomes "August". The result is English
        // whatever the locale.
        val month = date.month.name.lowercase().replaceFirstChar { it.uppercase() }
        return "${date.dayOfMonth} $month"
    }

    /**
     * What a send costs, broken down into people, plus ones and links when it has at least two
     * kinds of them.
     */
    private fun sends(cost: InviteCost): String {
        val parts = buildList {
            if (cost.newPeople > 0) add(plural(cost.newPeople, "person", "people"))
            if (cost.anyoneAdded > 0) add("a link for ${plural(cost.anyoneAdded, "person", "people")}")
        }
        val total = "This sends ${count(cost.total)} ${invites(cost.total)}"
        // With one kind, or none, a breakdown would only repeat the total.
        if (parts.size < 2) return "$total."
        // The last two parts are joined with "and", e.g. "This sends 5 invites: 2 people, 1 plus
        // one and a link for 2 people."
        return "$total: ${parts.dropLast(1).joinToString(", ")} and ${parts.last()}."
    }

    private fun left(allowance: InviteAllowance): String =
        "${whoHas(allowance.pool)} ${count(allowance.left)} of ${count(allowance.limit)} left this month."

    /** [over] is true when the send goes past the allowance. */
    data class Line(val text: String, val over: Boolean = false)
}
