/*
 * Ranks candidate strings against a query by how alike they sound, best first. Both strings are
 * lowercased and stripped of whitespace, then scored mainly by Editex distance, with a tiny
 * Jaro-Winkler term breaking near ties.
 */
package com.ralrazo.search.phonetic

import kotlin.math.max

object PhoneticDistance {

    data class Scored(val value: String, val score: Double)

    private const val TIEBREAK_WEIGHT = 0.0001

    /**
     * The sort is stable, so candidates with equal scores keep their input order.
     */
    fun rank(query: String, candidates: List<String>): List<Scored> =
        candidates
            .map { Scored(it, similarity(query, it)) }
            .sortedByDescending { it.score }

    fun similarity(a: String, b: String): Double {
        val left = condensed(a)
        val right = condensed(b)
        if (left.isEmpty() && right.isEmpty()) return 1.0

        val spelling = editex(left, right).toDouble()
        // Editex never exceeds twice the longer length, so the main term stays in [0, 1]; for
        // example, "cat" against "kat" costs 1 (c and k share a group), giving 1 - 1/6 ≈ 0.833.
        val longest = max(left.length, right.length)

        // Editex decides the score; Jaro-Winkler only breaks near ties.
        return 0.9999 * (1.0 - spelling / (2.0 * longest)) + TIEBREAK_WEIGHT * jaroWinkler(left, right)
    }

    // Lowercases and drops whitespace before comparison.
    private fun condensed(value: String): String =
        value.lowercase().filterNot(Char::isWhitespace)
}
