package com.ralrazo.helper_extensions

import com.ralrazo.language.titleCase

/**
 * Lowercases everything, then uppercases only a leading letter: "hELLO world" gives "Hello world",
 * "1ABC" gives "1abc".
 */
fun String.capitalizeFirstLetter(): String {
    var output = lowercase()
    for (i in output.indices) {
        // Only a letter at the very start is capitalized.
        if (output[i].isLetter() && i == 0) {
            output = output.replaceRange(i, i + 1, output[i].toString().uppercase())
            break
        }
    }
    return output
}

/** Title Case this user-facing name in English. */
internal fun String.toTitleCase(): String = titleCase(this, "en")
