package com.ralrazo.language

import java.util.Locale

/**
 * How a language capitalizes the words of a title.
 *
 * English and most languages capitalize the principal words. French,
 * Spanish, Italian, Portuguese, Catalan, Romanian and German follow
 * sentence case and capitalize only the first word (plus proper
 * nouns, which cannot be detected here).
 */
enum class TitleCaseStyle {
    HEADLINE,
    SENTENCE,

    /**
     * Kotlin requires this semicolon to end the entry list before the companion object.
     */
    ;

    companion object {

        /**
         * The codes are lowercase primary subtags, matched after primaryLanguageSubtag, so "de-AT"
         * and "pt_BR" both get SENTENCE.
         */
        private val sentenceCaseLanguages = setOf("fr", "es", "it", "pt", "ca", "ro", "de")

        /** The capitalization style for [languageTag]. [HEADLINE] for unknown languages. */
        fun forLanguage(languageTag: String): TitleCaseStyle =
            if (languageTag.primaryLanguageSubtag() in sentenceCaseLanguages) SENTENCE else HEADLINE
    }
}

/**
 * The primary language subtag of a BCP 47 tag, lowercased: the part
 * before the first '-' or '_'. "en-GB" and "en_US" both give "en".
 *
 * Lowercasing is pinned to [Locale.ROOT]. A bare lowercase() resolves
 * against the device's default locale, and under Turkish that folds
 * the dotted "I" to the dotless "ı", which would silently miss every
 * lookup keyed by a Latin-alphabet language tag.
 */
internal fun String.primaryLanguageSubtag(): String =
    substringBefore('-').substringBefore('_').lowercase(Locale.ROOT)
