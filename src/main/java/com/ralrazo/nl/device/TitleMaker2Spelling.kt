package com.ralrazo.nl.device

// =============================================================================
// TitleMaker2Spelling -- make the seq2seq title read right
//
// Same idea as TitleSpelling, plus two repairs:
//   * caseFromMessage -- give title words the message's own capitals;
//   * dropRepeats -- drop a content word used more often than the message
//     uses it, then trim small words left dangling at the end.
// finish returns null when the title is empty or contains a placeholder.
// =============================================================================

object TitleMaker2Spelling {

    private val SMALL = setOf(
        "a", "an", "the", "and", "or", "nor", "but", "at", "of", "to",
        "in", "on", "for", "with", "by", "from", "vs", "via", "per", "&"
    )
    private val WORD = PortRegex.py("[A-Za-z0-9][\\w'\u2019&.-]*\\w|[A-Za-z0-9]")
    private val EDGE = PortRegex.py("^\\W+|\\W+$")
    private val SPACES = PortRegex.py("\\s+")
    private val TOKENS = PortRegex.py("<(?:link|phone|address)_\\d+>")

    /**
     * Heal repeats and return a title ready to publish, or null if the
     * generation was empty or contained placeholder tokens.
     */
    fun finish(raw: String, message: String, madeUp: MadeUpWords): String? {
        val t = PortRegex.strip(raw)
        if (t.isEmpty()) return null
        // Order matters: message capitals go on before title casing, repeats are dropped after it,
        // and made-up words are fixed last.
        val shown = madeUp.fix(dropRepeats(SlotText.titleCase(caseFromMessage(t, message)), message), message)
        // The placeholder check runs on the finished text, so a placeholder left by any step still
        // yields null.
        return if (TOKENS.containsMatchIn(shown)) null else shown
    }

    /** Give the title the message's own spelling and capitals. */
    fun caseFromMessage(title: String, message: String): String {
        val forms = LinkedHashMap<String, String>()
        for (m in WORD.findAll(message)) {
            val w = m.value
            val s = w.substring(1)
            // Special means a capital after the first letter, or a capital next to a digit:
            // "iPhone" and "4B" count, "Monday" does not.
            val special = s.any { it.isUpperCase() } ||
                    (w.any { PortRegex.isPyDigit(it) } && w.any { it.isUpperCase() })
            if (special) {
                val lower = w.lowercase()
                // The first spelling in the message wins.
                if (lower !in forms) forms[lower] = w
            }
        }
        // Splitting on single spaces means a word with attached punctuation, like "ipad,", finds
        // no match.
        return title.split(" ").joinToString(" ") { forms[it.lowercase()] ?: it }
    }

    /** Drop a content word the model said once too often; trim a dangling word. */
    fun dropRepeats(title: String, message: String): String {
        val words = pySplit(title)
        // A one-word title has nothing to repeat.
        if (words.size < 2) return title
        val allowed = HashMap<String, Int>()
        for (m in pySplit(message)) {
            val k = key(m)
            allowed[k] = (allowed[k] ?: 0) + 1
        }
        val out = ArrayList<String>()
        val used = HashMap<String, Int>()
        var dropped = false
        for (w in words) {
            val k = key(w)
            if (k.isNotEmpty() && k !in SMALL) {
                val i = used[k] ?: 0
                // Words absent from the message are allowed once; small words are never dropped.
                // "Team Team Sync" against a message with one "team" becomes "Team Sync".
                if (i >= maxOf(allowed[k] ?: 0, 1)) {
                    dropped = true
                    continue
                }
            }
            used[k] = (used[k] ?: 0) + 1
            out.add(w)
        }
        if (dropped) {
            // "Dinner with Ann and Ann" loses the second "Ann", then the dangling "and"; at least
            // one word always stays.
            while (out.size > 1 && key(out.last()) in SMALL) out.removeAt(out.size - 1)
        }
        return out.joinToString(" ")
    }

    private fun pySplit(s: String): List<String> = SPACES.split(s).filter { it.isNotEmpty() }
    /**
     * Edge punctuation is ignored, so "Bob," and "bob" count as the same word.
     */
    private fun key(w: String): String = EDGE.replace(w, "").lowercase()
}
