package com.ralrazo.language

import com.ralrazo.locale.currentLanguageTag

/**
 * Returns [text] cased for [languageTag]. In headline style the first and
 * last words are always capitalized, as is every word that is not a minor
 * word for the language. In sentence style only the first word is
 * capitalized and the rest are left as they are.
 *
 * Casing uses the locale-sensitive primitives [localeUppercase] and
 * [localeLowercase]. A blank input is returned unchanged.
 */
fun titleCase(text: String, languageTag: String = currentLanguageTag()): String {
    if (text.isBlank()) return text
    val style = TitleCaseStyle.forLanguage(languageTag)
    // Splitting on single spaces turns runs of spaces into empty words, which pass through
    // unchanged so the original spacing survives the rejoin.
    val words = text.split(' ')
    val first = words.indexOfFirst { it.isNotEmpty() }
    val last = words.indexOfLast { it.isNotEmpty() }
    return words.mapIndexed { index, word ->
        caseWord(word, index - first, last - first, style, languageTag)
    }.joinToString(" ")
}

/**
 * Title cases a string in the device's current locale. Equivalent to
 * calling [titleCase] with no explicit language tag.
 */
fun String.titleCase(): String = titleCase(this, currentLanguageTag())

private fun caseWord(
    word: String,
    index: Int,
    lastIndex: Int,
    style: TitleCaseStyle,
    languageTag: String,
): String {
    if (word.isEmpty()) return word
    if (style == TitleCaseStyle.SENTENCE) {
        // Later words keep their case here, so proper nouns are not lowercased.
        return if (index == 0) word.capitalizeForLocale(languageTag) else word
    }
    return if (isMinorWord(word, index, lastIndex, languageTag)) {
        word.localeLowercase(languageTag)
    } else {
        word.capitalizeForLocale(languageTag)
    }
}

private fun isMinorWord(word: String, index: Int, lastIndex: Int, languageTag: String): Boolean {
    // The first and last words are capitalized even if minor: "the lord of the rings" gives "The
    // Lord of the Rings".
    if (index == 0 || index == lastIndex) return false
    return word.localeLowercase(languageTag) in StopWords.forLanguage(languageTag)
}

/**
 * The rest of the word is lowercased, so "iPhone" becomes "Iphone" in headline style.
 */
private fun String.capitalizeForLocale(languageTag: String): String =
    substring(0, 1).localeUppercase(languageTag) + substring(1).localeLowercase(languageTag)
