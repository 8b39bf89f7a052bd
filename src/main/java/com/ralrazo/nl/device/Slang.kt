package com.ralrazo.nl.device

/**
 * Slang canonicalisation: shorthand words are rewritten to their full forms
 * (plainWords), and plainSlots applies this only to the values of recognised
 * time slots in a composite label.
 */
object Slang {

    private const val SEP = " || "

    val SLOTS = setOf("once", "time", "end", "when", "span", "dur", "alert")

    /** Slang shorthand -> canonical form. */
    val PLAIN: Map<String, String> = mapOf(
        "tmrw" to "tomorrow", "tmr" to "tomorrow", "tmw" to "tomorrow",
        "tmoro" to "tomorrow", "tomoz" to "tomorrow", "2moro" to "tomorrow",
        "2morrow" to "tomorrow", "2mrw" to "tomorrow", "2moz" to "tomorrow",
        "2day" to "today", "2nite" to "tonight", "2night" to "tonight",
        "tonite" to "tonight", "todays" to "today's", "tonights" to "tonight's",
        "tomorrows" to "tomorrow's", "b4" to "before", "l8r" to "later",
    )

    // Whole-word match of any slang key, longest keys tried first; the lookarounds
    // keep it from matching inside a longer word or contraction.
    private val WORD: Regex = PortRegex.py(
        "(?<![\\w'])(" + PLAIN.keys.sortedByDescending { it.length }.joinToString("|") + ")(?![\\w'])",
        true,
    )

    /**
     * Matches are lowercased before lookup because every PLAIN key is lowercase; getValue throws
     * on a key not in PLAIN.
     */
    fun plainWords(value: String): String = WORD.replace(value) { PLAIN.getValue(it.groupValues[1].lowercase()) }

    /** Canonicalise slang within each time slot of a composite label. */
    fun plainSlots(output: String): String {
        // Splits on the bare "||" so spacing around it does not matter, drops parts that are empty
        // after trimming, and rejoins with the spaced SEP.
        return output.split("||").map { plainPart(it) }.filter { it.length > 0 }.joinToString(SEP)
    }

    private fun plainPart(part: String): String {
        // Only the first colon separates label from value, so colons inside the value are kept.
        val c = part.indexOf(':')
        if (c < 0) return PortRegex.strip(part)
        val label = PortRegex.strip(part.substring(0, c))
        // Parts whose label is not a known slot are only trimmed, never rewritten.
        if (label !in SLOTS) return PortRegex.strip(part)
        return "$label: ${plainWords(PortRegex.strip(part.substring(c + 1)))}"
    }
}
