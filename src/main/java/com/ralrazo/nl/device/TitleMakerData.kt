package com.ralrazo.nl.device

// =============================================================================
// TitleMakerData -- tokenization + labeling for the seq2seq title model.
// =============================================================================

object TitleMakerData {
    /** Input tag names; a tag's id is its index in this list. */
    val TAG_NAMES: List<String> = listOf(
        "where", "once", "time", "end", "title",
        "phone", "link", "address", "other-slot", "none"
    )
    private val TAG_INDEX: Map<String, Int> = TAG_NAMES.withIndex().associate { (i, t) -> t to i }
    val NONE_TAG: Int = TAG_INDEX.getValue("none")
    const val MAX_IN = 56
    const val SOS = "<sos>"

    private val PLACEHOLDER_KINDS = listOf("link", "phone", "address")

    // Word characters are ASCII letters, digits and the apostrophe.
    private fun isWordChar(c: Char): Boolean =
        c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c == '\''

    /** Length of a <kind_n> placeholder starting at i, or 0. */
    private fun placeholderAt(s: String, i: Int): Int {
        // Matches "<", a kind, "_", one or more digits and ">". "<link_12>" gives 9. A missing
        // digit or ">" gives 0.
        if (s[i] != '<') return 0
        for (kind in PLACEHOLDER_KINDS) {
            if (s.startsWith(kind, i + 1) && s.startsWith("_", i + 1 + kind.length)) {
                // Skips "<", the kind and "_".
                var j = i + 2 + kind.length
                val digits = j
                while (j < s.length && s[j].isDigit()) j++
                if (j > digits && j < s.length && s[j] == '>') return j + 1 - i
            }
        }
        return 0
    }

    /** Word-ish pieces, keeping <kind_n> placeholders whole. */
    private fun words(s: String): List<String> {
        val out = ArrayList<String>()
        var i = 0
        while (i < s.length) {
            val p = placeholderAt(s, i)
            if (p > 0) {
                out.add(s.substring(i, i + p))
                i += p
            } else if (isWordChar(s[i])) {
                var j = i
                while (j < s.length && isWordChar(s[j])) j++
                out.add(s.substring(i, j))
                i = j
            } else {
                i++
            }
        }
        return out
    }

    fun tok(s: String): List<String> = words(s).map { it.lowercase() }
    /**
     * Same boundaries as tok, so indexes line up between the two lists.
     */
    fun tokOriginal(s: String): List<String> = words(s)

    /** The PLACEHOLDER kind when the word is exactly one <link_/phone_/address_n>. */
    internal fun placeholderKind(w: String): String? =
        if (w.isNotEmpty() && placeholderAt(w, 0) == w.length)
            /**
             * placeholderAt matched one kind at index 1, so first always finds it.
             */
            PLACEHOLDER_KINDS.first { w.startsWith(it, 1) } else null

    /** Word ranges of the filler segments (split on <nl>/./!/?/newline). */
    fun segmentWordRanges(text: String): List<Pair<Int, Int>> {
        val segments = ArrayList<String>()
        var start = 0
        var i = 0
        while (i < text.length) {
            // Runs of ".", "!", "?" and newlines end one segment. "Call me. <nl>Lunch at noon"
            // gives ranges (0,2) and (3,6), as tok counts <nl> as one word that lies in no range;
            // segments with no words add no range.
            if (text.startsWith("<nl>", i)) {
                segments.add(text.substring(start, i)); segments.add("<nl>"); i += 4; start = i
            } else if (text[i] == '.' || text[i] == '!' || text[i] == '?' || text[i] == '\n') {
                segments.add(text.substring(start, i))
                while (i < text.length && (text[i] == '.' || text[i] == '!' || text[i] == '?' || text[i] == '\n')) i++
                start = i
            } else {
                i++
            }
        }
        segments.add(text.substring(start))
        val ranges = ArrayList<Pair<Int, Int>>()
        var pos = 0
        for (seg in segments) {
            if (seg == "<nl>") { pos++; continue }
            val n = tok(seg).size
            if (n > 0) { ranges.add(Pair(pos, pos + n)); pos += n }
        }
        return ranges
    }

    /**
     * Tags each input word: inline placeholders first, then exact word matches
     * of slot values by field name (unknown labels count as other-slot).
     * Returns (tags, forced) -- forced marks the words of segments in which
     * every word ended up 'none'.
     */
    fun tagInputWords(
        inputWords: List<String>, slots: Map<String, List<String>>?, text: String?
    ): Pair<IntArray, IntArray> {
        val n = inputWords.size
        val tags = IntArray(n) { NONE_TAG }
        val used = BooleanArray(n)
        // 1) placeholders always tag themselves
        for ((i, w) in inputWords.withIndex()) {
            val kind = placeholderKind(w)
            if (kind != null) { tags[i] = TAG_INDEX.getValue(kind); used[i] = true }
        }
        // 2) exact word matches for every slot value
        //    (everything but address/link/notes/phone)
        for ((label, values) in (slots ?: emptyMap())) {
            when (label) {
                "address", "link", "notes", "phone" -> continue
            }
            // Labels not in TAG_NAMES tag as other-slot.
            val tagIdx = TAG_INDEX[label] ?: TAG_INDEX.getValue("other-slot")
            for (value in values) {
                for (vw in tok(value)) {
                    // Each value word claims the first unclaimed equal input word, so repeats
                    // claim later copies. Earlier slots in map order win ties.
                    for (i in 0 until n) {
                        if (!used[i] && inputWords[i] == vw) {
                            used[i] = true; tags[i] = tagIdx; break
                        }
                    }
                }
            }
        }
        // 3) forced words: fully-untagged segments
        val forced = IntArray(n)
        if (text != null) {
            for ((lo, hiRaw) in segmentWordRanges(text)) {
                // Ranges running past inputWords are cut to its length; ranges lying wholly past
                // it are skipped.
                val hi = minOf(hiRaw, n)
                if (lo >= hi) continue
                // A segment is forced only if no word in it got a tag.
                if ((lo until hi).all { tags[it] == NONE_TAG })
                    for (i in lo until hi) forced[i] = 1
            }
        }
        return Pair(tags, forced)
    }
}
