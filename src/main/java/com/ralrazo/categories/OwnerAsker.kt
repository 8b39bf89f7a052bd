package com.ralrazo.categories

import com.ralrazo.models.SharingMember

/**
 * Asks the user who, among the sharing partners, a word means, and
 * waits for their answer.
 */
interface OwnerAsker {
    /** Null when no partner was chosen. */
    suspend fun ask(word: String, partners: List<SharingMember>): SharingMember?
}
