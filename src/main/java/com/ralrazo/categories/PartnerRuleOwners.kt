package com.ralrazo.categories

import com.ralrazo.models.SharingMember

/**
 * The partner owners a rule depends on, read from the rule's text instead of
 * going through the grammar.
 */
object PartnerRuleOwners {

    /**
     * The distinct owners the rule names: the hosts of `Tag(x@Host)` and
     * `Event(x@Host)` atoms, and the `Busy(...)` wrapper owners.
     */
    fun named(rule: String): List<String> = (OWNED.findAll(rule) + BUSY.findAll(rule))
        .map { it.groupValues[1] }
        .distinct()
        .toList()

    /**
     * The owners the rule names that match no visible member's selector name.
     */
    fun unreadable(rule: String, members: List<SharingMember>): List<String> {
        // Owners are compared with members' display names converted to selector names; with no
        // members, every named owner comes back.
        val known = members.map { it.displayName.toSelectorName() }.toSet()
        return named(rule).filterNot { it in known }
    }

    /** Splits a PascalCase owner into space-separated words. */
    fun spoken(owner: String): String =
        Regex("(?<=[a-z0-9])(?=[A-Z])").replace(owner, " ")

    /**
     * Captures only the host after the @; the name before it is matched but dropped.
     */
    private val OWNED = Regex("""\b(?:Tag|Event)\([A-Z][A-Za-z0-9]*@([A-Z][A-Za-z0-9]*)\)""")
    private val BUSY = Regex("""\bBusy\(([A-Z][A-Za-z0-9]*)\)""")
}
