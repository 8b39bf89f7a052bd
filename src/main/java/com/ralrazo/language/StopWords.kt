package com.ralrazo.language

/**
 * Articles, conjunctions and prepositions that title case conventions
 * lowercase in the middle of a headline, keyed by the primary language
 * subtag of the event's language.
 *
 * Languages without an entry have no minor words, so every word is
 * capitalized. [titleCase] only consults this set for interior words.
 */
internal object StopWords {

    /**
     * Entries must be lowercase, because isMinorWord lowercases each word before looking it up.
     */
    private val english = setOf(
        "a", "an", "and", "as", "at", "but", "by", "en", "for", "if", "in",
        "nor", "of", "on", "or", "per", "so", "the", "to", "up", "v", "via",
        "vs", "yet",
    )

    /**
     * Keys are bare primary subtags, so "en-GB" and "en_US" both find the English set.
     */
    private val byLanguage = mapOf(
        "en" to english,
    )

    /**
     * Minor words for [languageTag], or an empty set when the language
     * has no entry.
     */
    fun forLanguage(languageTag: String): Set<String> =
        byLanguage[languageTag.primaryLanguageSubtag()].orEmpty()
}
