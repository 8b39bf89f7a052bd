package com.ralrazo.nl.device

/**
 * Render-side text repair. The splitter model emits each slot's text in raw lowercase and drifts
 * on the things a near-copy must hold exactly: it puts spaces between digits the user wrote as a
 * block, and it sometimes leaks a lone function word as a slot value (`time:for`). Both are
 * repairable against the input, so they are repaired.
 */
internal object SlotText {
    // A maximal run of digits separated by single spaces: one number as the user wrote it (`232 40 55`).
    private val RUN = PortRegex.py("""\d+(?: \d+)*""")

    /**
     * dropStraySlots rejoins its kept parts with this spaced separator, whatever spacing the input
     * had.
     */
    private const val SEP = " || "

    // Function words that are never a slot value on their own.
    private val LONE = setOf("for", "to", "a", "an", "by", "of", "@", "at", "on", "in", "the",
        "from", "until", "till")

    // Slots whose value may be a stray function word.
    private val SLOTS = setOf("once", "time", "end", "when", "span", "dur")

    private val SPACES = PortRegex.py("""\s+""")

    // Addresses the recipient: a salutation, up to a few name words, and its punctuation or line break.
    private val GREETING = PortRegex.py(
        """^\s*(?:dear|hi|hiya|hello|hey|heya|hey there|good (?:morning|afternoon|evening)|morning|evening|greetings)(?:[ \t]+[A-Za-z.'-]+){0,5}?[ \t]*(?:[,!.:\u2013-]+[ \t]*|(?=<nl>|\n))(?:<nl>|\n)*[ \t]*""",
        true,
    )

    // A repair may move a run by at most this many edits.
    const val MAX_EDITS = 2

    /**
     * Spaces separate digit groups and are not counted, so `232 40 55` counts 7.
     */
    private fun runDigits(run: String) = PortRegex.codePoints(run).count { ch -> ch != ' '.code }

    // Digit runs in the text with at least four digits.
    private fun runs(text: String): List<String> {
        // Shorter runs, such as times or small counts, are never snapped and never used as
        // targets.
        return RUN.findAll(text).map { m -> m.value }.filter { run -> runDigits(run) >= 4 }.toList()
    }

    // Levenshtein distance over code points; both strings are a handful of digits.
    private fun edits(a0: String, b0: String): Int {
        val a = PortRegex.codePoints(a0)
        val b = PortRegex.codePoints(b0)
        var prev = IntArray(b.size + 1) { it }
        for (i in 1..a.size) {
            val cur = IntArray(b.size + 1)
            cur[0] = i
            for (j in 1..b.size) {
                val sub = if (a[i - 1] == b[j - 1]) 0 else 1
                // Deletion, insertion or substitution; spaces count as characters, so `232 40 55`
                // to `23240 55` is 1 edit.
                cur[j] = minOf(prev[j] + 1, cur[j - 1] + 1, prev[j - 1] + sub)
            }
            prev = cur
        }
        return prev[b.size]
    }

    // Pull each slot number to the nearest number the user wrote. A run is left unchanged if
    // nothing close enough exists — so a clean slot is never broken.
    fun snapNumbers(source: String, output: String): String {
        // A set, so a number the user wrote twice cannot tie with itself and block the snap.
        val have = runs(source).toSet()
        if (have.isEmpty()) return output
        return RUN.replace(output) { m ->
            val run = m.value
            if (run in have || runDigits(run) < 4) run
            else {
                // Equal distances sort by the number itself, so scored[1] is the true runner-up
                // whatever the set order.
                val scored = have.map { h -> Pair(edits(run, h), h) }.sortedWith(compareBy({ it.first }, { it.second }))
                // a tie between two different numbers is a guess, not a repair
                if (scored[0].first <= MAX_EDITS && (scored.size <= 1 || scored[1].first != scored[0].first)) scored[0].second else run
            }
        }
    }

    // Drop a slot whose value is only a lone function word.
    fun dropStraySlots(output: String): String {
        val kept = mutableListOf<String>()
        // Splitting on bare `||` leaves surrounding spaces on each part; strip removes them.
        for (part in output.split("||")) {
            val colon = part.indexOf(':')
            if (colon >= 0) {
                val name = PortRegex.strip(part.substring(0, colon))
                val value = PortRegex.strip(part.substring(colon + 1)).lowercase()
                if (name in SLOTS && value in LONE) continue
            }
            kept += PortRegex.strip(part)
        }
        // Empty parts, such as one after a trailing `||`, are dropped.
        return kept.filter { s -> s.isNotEmpty() }.joinToString(SEP)
    }

    /**
     * A repeated slot name collects every value in order; parts without a colon are ignored.
     */
    fun parse(output: String): Map<String, List<String>> {
        val slots = LinkedHashMap<String, MutableList<String>>()
        for (part in output.split("||")) {
            val colon = part.indexOf(':')
            if (colon >= 0) {
                val name = PortRegex.strip(part.substring(0, colon))
                // Trim, lowercase and collapse inner whitespace to single spaces.
                val value = PortRegex.strip(part.substring(colon + 1)).lowercase().replace(SPACES, " ")
                slots.getOrPut(name) { mutableListOf() }.add(value)
            }
        }
        return slots
    }

    // Capitalize the first letter of a word — unless it has a digit or already carries an inner capital.
    private fun part(p: String): String {
        if (p.isEmpty()) return p
        if (p.any { PortRegex.isPyDigit(it) }) return p
        if (p.substring(1).any { it.isUpperCase() }) return p
        // The first letter may follow punctuation: `(team` becomes `(Team`.
        val i = p.indexOfFirst { it.isLetter() }
        if (i < 0) return p
        return p.substring(0, i) + p[i].toString().uppercase() + p.substring(i + 1)
    }

    // Title-case a value: function words stay lowercase except at the start or end.
    fun titleCase(title: String): String {
        val words = title.split(" ")
        // Only non-empty words count as first or last, so runs of spaces, kept as empty words, do
        // not shift the edges.
        val real = words.indices.filter { i -> words[i].isNotEmpty() }
        val out = mutableListOf<String>()
        for ((k, w) in words.withIndex()) {
            // Edge punctuation is stripped so `(of` still matches `of`.
            val bare = EDGE_NON_WORD.replace(w) { "" }.lowercase()
            if (bare in SMALL && real.isNotEmpty() && k != real[0] && k != real[real.size - 1]) {
                // A small word the user capitalized falls through and keeps its capital.
                if (w.none { it.isUpperCase() }) { out += w; continue }
            }
            // Each hyphen piece is cased on its own: `follow-up` becomes `Follow-Up`.
            out += w.split("-").joinToString("-") { p -> part(p) }
        }
        return out.joinToString(" ")
    }

    private val SMALL = setOf("a", "an", "the", "and", "or", "nor", "but", "at", "of", "to",
        "in", "on", "for", "with", "by", "from", "vs", "via", "per")
    private val EDGE_NON_WORD = PortRegex.py("""^\W+|\W+$""")

    // Strip a leading salutation from the text. Keeps the text unchanged if stripping would
    // leave nothing.
    fun stripGreeting(text: String): String {
        val out = text.replaceFirst(GREETING, "")
        // A text that is only a greeting, like `Good morning!`, comes back whole.
        return if (PortRegex.strip(out).isNotEmpty()) out else text
    }
}
