package com.ralrazo.categories

/**
 * Reads the owner part of a category phrase with regexes.
 *
 * Two subjects in one phrase, or a negated predicate, is answered by
 * Refused, never a guess.
 */
object OwnerPhraseReader {

    private val BUSY: Set<String> = setOf(
        "busy", "away", "out", "unavailable", "not free", "not available",
        "not around",
    )

    // The opposites of BUSY: these words never own anything, so the phrase
    // is refused rather than read inverted.
    private val INVERSE: Set<String> = setOf(
        "free", "home", "at home", "off", "around", "available",
    )

    // A phrase spoken about the speaker: "i'm ...", "i am ...", "im ...", "i ...".
    private val SELF = Regex("^(?:i'm|i am|im|i)\\s+(.+)$")
    private val POSSESSIVE = Regex("^(?:my\\s+)?([a-z][a-z-]*)'s\\s+(.+)$")
    private val SUBJECT = Regex("^(?:my\\s+)?([a-z][a-z-]*)\\s+((?:is|isn't|works|has|doesn't)\\b.*)$")
    private val TWO_SUBJECTS = Regex("^(?:my\\s+)?[a-z][a-z-]*\\s+(?:or|and)\\s+(?:my\\s+)?[a-z][a-z-]*\\s+(?:is|are)\\b")
    // A negated reading must never become the positive Owned row the words
    // did not affirm.
    private val NEGATION = Regex("\\b(?:isn't|is not|doesn't|does not|not)\\b")
    private val LEADING_FILLER = Regex("^(?:(?:is|works|has)\\s+)?(?:(?:at|on)\\s+)?")
    private val TRAILING_FILLER = Regex("\\s+(?:days?)$")

    fun read(phrase: String): OwnerPhrase {
        // Curly apostrophes become straight so "mom’s" matches POSSESSIVE, and single spaces let
        // multi-word BUSY entries like "not free" match exactly.
        val text = phrase.trim().lowercase()
            .replace('\u2019', '\'')
            .replace(Regex("\\s+"), " ")
        // Checked first so a phrase naming two people is refused before any single-subject rule
        // can read it.
        if (TWO_SUBJECTS.containsMatchIn(text)) return OwnerPhrase.Refused(RefusedReason.TWO_PEOPLE)
        SELF.matchEntire(text)?.let {
            if (NEGATION.containsMatchIn(it.groupValues[1])) return OwnerPhrase.Refused(RefusedReason.NEGATED)
            return OwnerPhrase.Own(stripFiller(it.groupValues[1]))
        }
        POSSESSIVE.matchEntire(text)?.let { m ->
            return predicate(m.groupValues[1], m.groupValues[2])
        }
        SUBJECT.matchEntire(text)?.let { m ->
            return predicate(m.groupValues[1], m.groupValues[2])
        }
        return OwnerPhrase.Nobody
    }

    private fun predicate(owner: String, predicate: String): OwnerPhrase {
        val words = predicate.removePrefix("is ").trim()
        return when {
            // BUSY is tested before NEGATION, so "dad is not free" reads as Busy, not Refused.
            words in BUSY -> OwnerPhrase.Busy(owner)
            words in INVERSE -> OwnerPhrase.Refused(RefusedReason.INVERSE_OF_BUSY)
            NEGATION.containsMatchIn(predicate) -> OwnerPhrase.Refused(RefusedReason.NEGATED)
            else -> owned(owner, predicate)
        }
    }

    private fun owned(owner: String, rest: String): OwnerPhrase {
        val stripped = stripFiller(rest)
        // Filler alone leaves nothing to own: "dad is at" strips to empty and gives Nobody.
        return if (stripped.isEmpty()) OwnerPhrase.Nobody else OwnerPhrase.Owned(owner, stripped)
    }

    /**
     * Example: "works on gym days" becomes "gym". Only one leading verb and one at/on are removed.
     */
    private fun stripFiller(rest: String): String {
        val withoutLead = rest.trim().replace(LEADING_FILLER, "")
        return withoutLead.replace(TRAILING_FILLER, "").trim()
    }
}
