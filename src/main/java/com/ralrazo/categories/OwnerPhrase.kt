package com.ralrazo.categories

/** The five readings of an owner phrase. */
sealed interface OwnerPhrase {
    data class Own(val rest: String) : OwnerPhrase
    data class Owned(val owner: String, val rest: String) : OwnerPhrase
    data class Busy(val owner: String) : OwnerPhrase
    data class Refused(val reason: RefusedReason) : OwnerPhrase
    /** Words that might have been about a person but no rule could read them. */
    data object Nobody : OwnerPhrase

    companion object {
        /**
         * Delegates to OwnerPhraseReader, which trims and lowercases first, so letter case never
         * changes the reading.
         */
        fun read(phrase: String): OwnerPhrase = OwnerPhraseReader.read(phrase)
    }
}
