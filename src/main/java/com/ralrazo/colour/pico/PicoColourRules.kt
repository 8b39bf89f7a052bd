package com.ralrazo.colour.pico

/**
 * Maps free-text titles to numeric anchor indices, using word tables from the data and a flat
 * array of three-value centres, one centre per anchor.
 */
class PicoColourRules(data: PicoColourData, private val centres: FloatArray) {
    /**
     * Modifier word i owns a run of centres.size / 3 entries, one per anchor; with 10 anchors,
     * word 2 gets entries 20 until 30.
     */
    private val modifierMaps = data.u16("rules.modifierMaps")
        .let { all -> data.lines("rules.modifiers").withIndex().associate { (i, word) -> word to all.copyOfRange(i * (centres.size / 3), (i + 1) * (centres.size / 3)) } }
    /**
     * Each colour word gets three consecutive floats, compared against the three values of each
     * centre.
     */
    private val colourWords = data.floats("rules.colours")
        .let { all -> data.lines("rules.colourWords").withIndex().associate { (i, word) -> word to all.copyOfRange(i * 3, i * 3 + 3) } }
    /**
     * Each exact title has OPTIONS slots; NO_OPTION slots are dropped, so a list can hold zero to
     * four options.
     */
    private val exactTitles = data.u16("rules.exactOptions")
        .let { all -> data.lines("rules.exactTitles").withIndex().associate { (i, title) -> title to (0 until OPTIONS).map { all[i * OPTIONS + it] }.filter { it != NO_OPTION } } }

    fun exact(title: String): List<Int>? = exactTitles[exactKey(title)]

    fun split(title: String, isKnown: (String) -> Boolean): Split? {
        val words = title.split(SPACES).filter(String::isNotEmpty)
        // A single-word title cannot hold both a base and a colour or modifier.
        if (words.size < 2) return null

        val base = mutableListOf<String>()
        val colours = mutableListOf<FloatArray>()
        val modifiers = mutableListOf<String>()
        for (word in words) {
            // Only the cleaned form is matched; base words keep their original case and
            // punctuation.
            val clean = cleanWord(word)
            when {
                colourWords.containsKey(clean) -> colours += colourWords.getValue(clean)
                modifierMaps.containsKey(clean) -> modifiers += clean
                else -> base += word
            }
        }
        if (colours.isEmpty() && modifiers.isEmpty()) return null

        val baseTitle = base.joinToString(" ")
        // Modifiers alone are accepted only when the remaining base title is known.
        return if (colours.isNotEmpty() || isKnown(baseTitle)) Split(baseTitle, colours, modifiers) else null
    }

    /**
     * Throws for an unknown modifier; anchor must lie in 0 until centres.size / 3.
     */
    fun modify(anchor: Int, modifier: String): Int = modifierMaps.getValue(modifier)[anchor]

    fun colourAnchor(colours: List<FloatArray>): Int {
        // Blend from the last colour backwards, keeping 0.6 of the running mix each step.
        var lab = colours.last()
        for (next in colours.dropLast(1).asReversed()) {
            lab = FloatArray(3) { i -> 0.6f * lab[i] + 0.4f * next[i] }
        }
        // For colours [A, B] the mix is 0.6B + 0.4A; an empty list throws at last(), and ties pick
        // the lowest anchor.
        return (0 until centres.size / 3).minBy { anchor -> squaredDistance(lab, anchor) }
    }

    private fun squaredDistance(lab: FloatArray, anchor: Int): Float {
        var sum = 0f
        for (i in 0..2) {
            val d = lab[i] - centres[anchor * 3 + i]
            sum += d * d
        }
        return sum
    }

    class Split(val base: String, val colours: List<FloatArray>, val modifiers: List<String>)

    private companion object {
        const val OPTIONS = 4
        const val NO_OPTION = 0xFFFF
        const val APOSTROPHES = "'\u2019"
        const val PUNCTUATION = ".,;:!?()[]\"'\u2019"

        val SPACES = Regex("\\s+")

        /**
         * "Bob’s  Red" becomes "bobs red".
         */
        fun exactKey(title: String): String = title
            .lowercase()
            .filterNot { it in APOSTROPHES }
            .split(SPACES)
            .filter(String::isNotEmpty)
            .joinToString(" ")

        fun cleanWord(word: String): String = word.lowercase().trim { it in PUNCTUATION }
    }
}
