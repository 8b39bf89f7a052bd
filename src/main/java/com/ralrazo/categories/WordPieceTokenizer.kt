/*
 * Turns text into BERT-style token ids. encode runs basicTokenize, which cleans the text, splits
 * it on spaces, lowercases each chunk, passes it through stripAccents and splits it at
 * punctuation. It then maps every resulting word through wordPiece against the vocab map. The
 * three special ids are looked up once at construction, so a vocab without any of them throws
 * before encode can be called.
 */
package com.ralrazo.categories

import java.util.Locale

/**
 * A pure-Kotlin BERT WordPiece tokenizer:
 *  1. clean (drop control characters, map whitespace to spaces) + split on spaces,
 *  2. lowercase + strip accents,
 *  3. split on punctuation,
 *  4. WordPiece each word (greedy longest-match, `##` continuations),
 *  5. wrap with `[CLS]` … `[SEP]`.
 *
 * Operates on UTF-16 code units (`Char`).
 */
class WordPieceTokenizer(
    private val vocab: Map<String, Int>,
    private val maxInputTokens: Int = 256,
) {
    private val unkId: Int = requireToken("[UNK]")
    private val clsId: Int = requireToken("[CLS]")
    private val sepId: Int = requireToken("[SEP]")

    private fun requireToken(token: String): Int =
        vocab[token] ?: error("vocab is missing required token '$token'")

    /** Returns `[CLS] wordpieces… [SEP]`, truncated so special tokens fit. */
    fun encode(text: String): IntArray {
        val ids = ArrayList<Int>()
        ids.add(clsId)
        for (word in basicTokenize(text)) {
            for (piece in wordPiece(word)) ids.add(piece)
        }
        // Cuts the list to maxInputTokens - 1 ids so that appending SEP gives at most
        // maxInputTokens; e.g. with 4 and [CLS,a,b,c,d], everything from index 3 is cleared,
        // leaving [CLS,a,b], which becomes [CLS,a,b,SEP].
        if (ids.size > maxInputTokens - 1) {
            ids.subList(maxInputTokens - 1, ids.size).clear()
        }
        ids.add(sepId)
        return ids.toIntArray()
    }

    /** Clean → space split → lowercase/strip accents → punct split. */
    private fun basicTokenize(text: String): List<String> {
        val out = ArrayList<String>()
        val cleaned = cleanText(text)
        for (raw in cleaned.split(' ')) {
            // Runs of spaces, and leading or trailing ones, yield empty strings from split, and
            // these are skipped.
            if (raw.isEmpty()) continue
            // Locale.ROOT keeps lowercasing independent of the default locale.
            val token = raw.lowercase(Locale.ROOT)
            val stripped = stripAccents(token)
            out.addAll(splitOnPunctuation(stripped))
        }
        return out
    }

    private fun cleanText(text: String): String {
        val sb = StringBuilder()
        for (c in text) {
            val cp = c.code
            // Tab, newline and carriage return are exempt from isControl, so they survive here and
            // are turned into spaces.
            if (cp == 0 || cp == 0xFFFD || isControl(c)) continue
            sb.append(if (isWhitespace(c)) ' ' else c)
        }
        return sb.toString()
    }

    /** NFD-decompose, drop combining marks (category Mn). */
    private fun stripAccents(s: String): String {
        val nfd = canonicalDecomposition(s)
        val sb = StringBuilder()
        for (c in nfd) if (c.category != CharCategory.NON_SPACING_MARK) sb.append(c)
        return sb.toString()
    }

    private fun splitOnPunctuation(word: String): List<String> {
        val out = ArrayList<String>()
        val cur = StringBuilder()
        for (c in word) {
            // Every punctuation char becomes its own token, e.g. "don't" gives "don", "'", "t".
            if (isPunctuation(c)) {
                if (cur.isNotEmpty()) {
                    out.add(cur.toString())
                    cur.clear()
                }
                out.add(c.toString())
            } else {
                cur.append(c)
            }
        }
        if (cur.isNotEmpty()) out.add(cur.toString())
        return out
    }

    /** Greedy longest-match-first WordPiece; whole word → [UNK] if any piece is unmatched. */
    private fun wordPiece(word: String): List<Int> {
        if (word.length > MAX_CHARS_PER_WORD) return listOf(unkId)
        val pieces = ArrayList<Int>()
        var start = 0
        while (start < word.length) {
            var end = word.length
            var matched: Int? = null
            // Shrinks end from the word's end until there is a vocab hit. For example, "playing"
            // with "play" and "##ing" in the vocab matches "play" at end 4, then "##ing" from
            // start 4.
            while (start < end) {
                val sub = word.substring(start, end)
                val candidate = if (start == 0) sub else "##$sub"
                val id = vocab[candidate]
                if (id != null) {
                    matched = id
                    break
                }
                end--
            }
            // One unmatched position discards any pieces already found and maps the whole word to
            // a single UNK.
            if (matched == null) return listOf(unkId)
            pieces.add(matched)
            start = end
        }
        return pieces
    }

    private fun isWhitespace(c: Char): Boolean =
        c == ' ' || c == '\t' || c == '\n' || c == '\r' || c.category == CharCategory.SPACE_SEPARATOR

    private fun isControl(c: Char): Boolean {
        if (c == '\t' || c == '\n' || c == '\r') return false
        val cat = c.category
        return cat == CharCategory.CONTROL || cat == CharCategory.FORMAT
    }

    private fun isPunctuation(c: Char): Boolean {
        val cp = c.code
        // These ranges cover every printable ASCII char that is neither letter, digit nor space,
        // so symbols such as $ or ^ split words even though their Unicode category is not
        // punctuation.
        if (cp in 33..47 || cp in 58..64 || cp in 91..96 || cp in 123..126) return true
        return c.category in PUNCTUATION_CATEGORIES
    }

    private companion object {
        const val MAX_CHARS_PER_WORD = 100

        val PUNCTUATION_CATEGORIES = setOf(
            CharCategory.DASH_PUNCTUATION,
            CharCategory.START_PUNCTUATION,
            CharCategory.END_PUNCTUATION,
            CharCategory.CONNECTOR_PUNCTUATION,
            CharCategory.OTHER_PUNCTUATION,
            CharCategory.INITIAL_QUOTE_PUNCTUATION,
            CharCategory.FINAL_QUOTE_PUNCTUATION,
        )
    }
}
