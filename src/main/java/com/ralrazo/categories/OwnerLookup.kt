package com.ralrazo.categories

import com.ralrazo.models.SharingMember

/**
 * Who does a word like "dad" mean? The partner's display name is tried
 * first, then a name saved from an earlier answer, then the asker. A word
 * naming no partner comes back as a NotAPartner carrying the word.
 */
class OwnerLookup(
    private val members: suspend () -> List<SharingMember>,
    private val names: PartnerNameStore,
    private val asker: OwnerAsker? = null,
) {
    suspend fun find(word: String): OwnerMatch {
        // The user is left out, so a word never resolves to themself.
        val partners = members().filterNot { it.isSelf }
        if (partners.isEmpty()) return OwnerMatch.NoPartners
        // Saved names are stored under this same trimmed, lowercased form, so they compare
        // exactly.
        val key = word.trim().lowercase()
        byDisplayName(partners, key)?.let { return OwnerMatch.Found(it) }
        bySavedName(partners, key)?.let { return OwnerMatch.Found(it) }
        return askAndRemember(partners, key)
    }

    /**
     * Hands the unknown name to the asker; whoever it names, if
     * anyone, is saved under that name for next time.
     */
    private suspend fun askAndRemember(partners: List<SharingMember>, key: String): OwnerMatch {
        val asking = asker ?: return OwnerMatch.NotAPartner(key)
        // A null answer saves nothing, so the same word is asked again next time.
        val learned = asking.ask(key, partners) ?: return OwnerMatch.NotAPartner(key)
        names.save(PartnerName(memberId = learned.memberId, name = key))
        return OwnerMatch.Found(learned)
    }

    /**
     * Matches by display name: the whole name, then its selector name,
     * then just the first word. Each step only counts a single match.
     */
    private fun byDisplayName(partners: List<SharingMember>, key: String): SharingMember? {
        // Two partners with the same name give null here, so the looser next step is tried.
        partners.singleOrNull { it.displayName.lowercase() == key }?.let { return it }
        partners.singleOrNull { toSelectorName(it.displayName).lowercase() == key }?.let { return it }
        return partners.singleOrNull { it.displayName.substringBefore(' ').lowercase() == key }
    }

    /** A name kept from an earlier answer; a member who has since left is no match. */
    private suspend fun bySavedName(partners: List<SharingMember>, key: String): SharingMember? {
        val name = names.all().firstOrNull { it.name == key } ?: return null
        val memberId = name.memberId ?: return null
        // A saved member no longer among the partners gives null, leading on to the asker.
        return partners.firstOrNull { it.memberId == memberId }
    }
}
