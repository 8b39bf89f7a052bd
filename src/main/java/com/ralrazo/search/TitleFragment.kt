package com.ralrazo.search

/**
 * Character indices of [query]'s FIRST start-of-word occurrence inside [title], or null.
 * Matching ignores case and surrounding whitespace in the query.
 */
fun titleFragment(title: String, query: String): IntRange? {
    val needle = query.trim().lowercase()
    if (needle.isEmpty()) return null
    val haystack = title.lowercase()
    var from = haystack.indexOf(needle)
    while (from >= 0) {
        if (startsWord(haystack, from)) return from until from + needle.length
        // Step one past the last hit so overlapping hits are tried. "ic" in "basic icon" skips
        // index 3 and returns 6 until 8.
        from = haystack.indexOf(needle, from + 1)
    }
    return null
}

// A match inside a word ("ic" inside "basic") is noise; after a space/punctuation it's the start
// of a word, where people type.
private fun startsWord(text: String, index: Int): Boolean =
    index == 0 || !text[index - 1].isLetterOrDigit()
