package com.ralrazo.nl.device

/**
 * Numbers a phrase states, in digits or in words: "3 times", "every twenty five days",
 * "a hundred and ten". Read from lower-case text.
 */
object NumberSlots {

    private val UNITS = mapOf(
        "zero" to 0L, "one" to 1L, "two" to 2L, "three" to 3L, "four" to 4L, "five" to 5L,
        "six" to 6L, "seven" to 7L, "eight" to 8L, "nine" to 9L, "ten" to 10L,
        "eleven" to 11L, "twelve" to 12L, "thirteen" to 13L, "fourteen" to 14L,
        "fifteen" to 15L, "sixteen" to 16L, "seventeen" to 17L, "eighteen" to 18L,
        "nineteen" to 19L,
    )
    private val TENS = mapOf(
        "twenty" to 20L, "thirty" to 30L, "forty" to 40L, "fifty" to 50L,
        "sixty" to 60L, "seventy" to 70L, "eighty" to 80L, "ninety" to 90L,
    )
    private val SCALES = mapOf("hundred" to 100L, "thousand" to 1000L)

    private val TOKEN = Regex("""\d+|[a-z]+""")

    /**
     * Every number mentioned, left to right. Runs of number words make one number ("twenty
     * five" is 25); digits stand alone, and a digit run too long for a Long is skipped.
     */
    fun numberMentions(phrase: String): List<Long> {
        val out = mutableListOf<Long>()
        var total = 0L
        var current = 0L
        var inWords = false
        fun close() {
            if (inWords) out.add(total + current)
            total = 0L; current = 0L; inWords = false
        }
        for (m in TOKEN.findAll(phrase)) {
            val w = m.value
            when {
                w[0].isDigit() -> { close(); w.toLongOrNull()?.let(out::add) }
                w in UNITS -> {
                    // "five six" are two numbers; "twenty five" is one.
                    if (inWords && current % 10 != 0L) close()
                    current += UNITS.getValue(w); inWords = true
                }
                w in TENS -> {
                    if (inWords && current % 100 != 0L) close()
                    current += TENS.getValue(w); inWords = true
                }
                // A scale with no number before it counts once: "a hundred" is 100.
                w in SCALES -> {
                    val scale = SCALES.getValue(w)
                    if (scale >= 1000) { total += maxOf(current, 1L) * scale; current = 0L }
                    else current = maxOf(current, 1L) * scale
                    inWords = true
                }
                // "and" only joins inside a number: "a hundred and ten".
                w == "and" && inWords -> Unit
                else -> close()
            }
        }
        close()
        return out
    }
}
