package com.ralrazo.sharing.eventlink

/**
 * What sending [InviteChoices] costs against the monthly allowance, next to what the link already
 * has: one per new person, and the growth of the link for anyone. Changes to people already
 * invited cost nothing.
 */
data class InviteCost(val newPeople: Int, val anyoneAdded: Int) {
    val total: Int get() = newPeople + anyoneAdded

    companion object {
        fun of(held: InviteChoices?, choices: InviteChoices): InviteCost {
            val heldIds = held?.invites.orEmpty().mapTo(HashSet()) { it.id }
            val newPeople = choices.invites.count { it.id !in heldIds }
            val anyoneAdded = ((choices.anyoneCapacity ?: 0) - (held?.anyoneCapacity ?: 0)).coerceAtLeast(0)
            return InviteCost(newPeople, anyoneAdded)
        }
    }
}

/** A send refused before anything was published: it goes [over] this month's invites by that many. */
class InviteLimitException(val over: Int) : Exception("$over over the monthly invite limit")
