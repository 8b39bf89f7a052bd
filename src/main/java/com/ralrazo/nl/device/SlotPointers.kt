package com.ralrazo.nl.device

/**
 * Slot pointer substitution.
 *
 * The head emits <N1> instead of a stated number; the number is filled in
 * from the utterance.
 */
object SlotPointers {
    const val POINTER = "<N1>"

    /** The first number the user stated, or null. */
    fun statedNumber(phrase: String): Long? = NumberSlots.numberMentions(phrase.lowercase()).firstOrNull()

    /** Expand <N1> with the stated number; "" if none stated (abstain). */
    fun fill(phrase: String, expr: String): String {
        if (POINTER !in expr) return expr
        // An empty result signals abstention instead of leaking the pointer.
        val value = statedNumber(phrase) ?: return ""
        // Every pointer receives the same first stated number.
        return expr.replace(POINTER, value.toString())
    }
}
