package com.ralrazo.ui.calendar.title

// Prefix cuts for title words: each cut keeps the start of a word and drops
// letters from its end, down to a minimum length.

/** MIN_SAVE = 2 — every cut drops at least two letters. */
const val MinSave = 2

/** MIN_KEEP = 3 — nothing shortens below 3 characters. */
const val MinKeep = 3

/**
 * A separator is a run of one or more dashes (hyphen-minus, en or em dash),
 * colons, slashes, bars, bullets or middle dots, and nothing else.
 */
private val Separator = Regex("""[-–—:/|•·]+""")

// ── uniqueness point ──────────────────────────────────────────────────────

/** True when `word` is a separator run (see `Separator`). */
fun isSeparator(word: String): Boolean = Separator.matches(word)

/**
 * Smallest length L (≥1) of `word` whose first L characters, compared
 * case-insensitively, start none of the other titles in `siblings`. Titles
 * equal to `word` itself are ignored. If every length is ambiguous (the word
 * is a full-length prefix of another), returns the word's length.
 */
fun uniquenessPoint(word: String, siblings: Collection<String>): Int {
    // Matching is case-insensitive, so "Team" and "team" count as the same title.
    val lower = word.lowercase()
    // Dropping titles equal to the word keeps its own duplicates from making every prefix
    // ambiguous. For "Team" against ["team", "Tea party"], only "tea party" remains and the result
    // is 4.
    val others = siblings.map { it.lowercase() }
        .filter { it != lower }
    for (len in 1..lower.length) {
        val prefix = lower.substring(0, len)
        if (others.none { it.startsWith(prefix) }) return len
    }
    // Reached only when another title starts with the whole word, e.g. "Tea" against "Teams" gives
    // 3.
    return lower.length
}

// ── cut points ────────────────────────────────────────────────────────────

/** ASCII vowels; 'y' is handled separately (see `soundsAsVowel`). */
private val Vowels = setOf('a', 'e', 'i', 'o', 'u')

/** Two-letter sounds that a cut must not split between their letters. */
private val Digraphs = setOf("th", "ch", "sh", "ph", "wh", "ck", "qu", "gh")

/** True when a cut keeping the first `length` letters would separate
 * `word[length-1]` from `word[length]` where those two form a digraph. */
fun splitsDigraph(word: String, length: Int): Boolean {
    // Keeping every letter leaves nothing after the cut to pair with. Callers must pass length ≥
    // 1, or the substring below starts at -1.
    if (length >= word.length) return false
    // This pair is the last kept letter and the first dropped one. It is lowercased so "TH" also
    // matches.
    val pair = word.substring(length - 1, length + 1).lowercase()
    return pair in Digraphs
}

/**
 * How strictly a cut point is chosen. Strict cuts end on a consonant that
 * does not split a digraph; AnyLetter cuts may end on any character but
 * still never split a digraph.
 */
enum class CutStrictness { Strict, AnyLetter }

/**
 * Prefix cut lengths for `word`, longest first, from `word.length - MinSave`
 * down to a floor of MinKeep. Under Strict the floor is raised to the word's
 * uniqueness point against `siblings`. Only lengths passing the strictness
 * test are kept; an empty list when no length fits.
 */
fun cutLengths(
    word: String,
    siblings: Collection<String>,
    strictness: CutStrictness = CutStrictness.Strict,
): List<Int> {
    // For "Meeting" (7 letters), longest is 5, so under AnyLetter the candidates are 5, 4 and 3.
    val longest = word.length - MinSave
    // Under Strict, no cut goes shorter than the prefix that already tells this word apart from
    // its siblings.
    val floor = if (strictness == CutStrictness.Strict) maxOf(MinKeep, uniquenessPoint(word, siblings)) else MinKeep
    // Words under five letters (MinKeep + MinSave) get no cuts. Under Strict, neither does a word
    // whose uniqueness point exceeds longest.
    if (longest < floor) return emptyList()
    return (longest downTo floor).filter { isAllowedCut(word, it, strictness) }
}

// AnyLetter only refuses to split a digraph; Strict also requires the cut
// to end on a consonant.
private fun isAllowedCut(word: String, len: Int, strictness: CutStrictness): Boolean =
    if (strictness == CutStrictness.AnyLetter) !splitsDigraph(word, len)
    else endsOnConsonant(word, len)

// The Strict cut test: the last kept letter is an ASCII consonant (a 'y'
// sounding as a vowel does not count) and the cut does not split a digraph.
fun endsOnConsonant(word: String, length: Int): Boolean {
    val c = word[length - 1].lowercaseChar()
    // Digits, punctuation and non-ASCII letters never end a Strict cut.
    if (c !in 'a'..'z' || c in Vowels) return false
    // "Rhy" from "Rhythm" is refused because its 'y' follows a consonant.
    if (c == 'y' && soundsAsVowel(word, length - 1)) return false
    return !splitsDigraph(word, length)
}

// "y" is a vowel carrier only when a consonant precedes it (rhythm, fly);
// word-initial or after a vowel ("yes", "day") it's a consonant itself, so
// a cut ending there is fine.
private fun soundsAsVowel(word: String, index: Int): Boolean =
    index > 0 && word[index - 1].lowercaseChar() !in Vowels
