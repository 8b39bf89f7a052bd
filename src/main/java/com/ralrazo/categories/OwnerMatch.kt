package com.ralrazo.categories

import com.ralrazo.models.SharingMember

/**
 * The result of looking up a word: the partner found, a word that names
 * no partner, or no partners to look among at all.
 */
sealed interface OwnerMatch {
    data class Found(val member: SharingMember) : OwnerMatch
    data class NotAPartner(val word: String) : OwnerMatch
    /**
     * Returned before the word is looked at, so the asker is never consulted.
     */
    data object NoPartners : OwnerMatch
}
