package com.ralrazo.language

import java.util.Locale

// Locale-sensitive case primitives. On desktop the language tag is
// resolved with Locale.forLanguageTag.
internal fun String.localeUppercase(languageTag: String): String =
    this.uppercase(Locale.forLanguageTag(languageTag.replace('_', '-')))

/**
 * The tag picks the case rules. For example, a "tr" tag maps "I" to dotless "ı".
 */
internal fun String.localeLowercase(languageTag: String): String =
    this.lowercase(Locale.forLanguageTag(languageTag.replace('_', '-')))
