package com.ralrazo.sharing.eventlink

/**
 * What sending [InviteChoices] costs against the monthly allowance, next to what the link already
 * has: one per new person, one per plus-one place added, and the growth of the link for anyone.
 * Other changes to people already invited cost nothing.
 */
data class InviteCost(val people: Int, val plusOnes: Int, val anyone: Int) {
    val total: Int get() = people + plusOnes + anyone

    companion object {
        fun of(held: InviteChoices?, choices: InviteChoices): InviteCost {
            val heldPlusOnes = held?.invites.orEmpty().associate { it.id to it.plusOnes }
            val people = choices.invites.count { it.id !in heldPlusOnes }
            val plusOnes = choices.invites.sumOf { (it.plusOnes - (heldPlusOnes[it.id] ?: 0)).coerceAtLeast(0) }
            val anyone = ((choices.anyoneCapacity ?: 0) - (held?.anyoneCapacity ?: 0)).coerceAtLeast(0)
            return InviteCost(people, plusOnes, anyone)
        }
    }
}

/** A send refused before anything was published: it goes [over] this month's invites by that many. */
class InviteLimitException(val over: Int) : Exception("$over over the monthly invite limit")
