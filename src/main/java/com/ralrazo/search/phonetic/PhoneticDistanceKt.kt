@file:JvmName("PhoneticDistanceKt")

package com.ralrazo.search.phonetic

// Letters in the same group sound alike, so substituting one for another costs less.
private val SOUND_GROUP: Map<Char, Int> = buildMap {
    listOf(
        "aeiouy" to 0,
        "bp" to 1,
        "ckq" to 2,
        "dt" to 3,
        "lr" to 4,
        "mn" to 5,
        "gj" to 6,
        "fv" to 7,
        "sxz" to 8,
    ).forEach { (letters, group) -> letters.forEach { put(it, group) } }
}

// Winkler's prefix bonus per shared leading character, up to four characters.
private const val PREFIX_SCALE = 0.1

/**
 * Editex edit distance between [a] and [b].
 */
fun editex(a: String, b: String): Int {
    // The leading space gives the first letter a predecessor for gapCost. The space is in no sound
    // group, so that gap costs 2.
    val s = ' ' + a
    val t = ' ' + b
    val d = Array(a.length + 1) { IntArray(b.length + 1) }

    for (i in 1..a.length) d[i][0] = d[i - 1][0] + gapCost(s[i - 1], s[i])
    for (j in 1..b.length) d[0][j] = d[0][j - 1] + gapCost(t[j - 1], t[j])

    for (i in 1..a.length) {
        for (j in 1..b.length) {
            // d[i][j] is the distance between the first i letters of a and the first j of b,
            // taking the cheapest of delete, insert and substitute.
            d[i][j] = minOf(
                d[i - 1][j] + gapCost(s[i - 1], s[i]),
                d[i][j - 1] + gapCost(t[j - 1], t[j]),
                d[i - 1][j - 1] + substitutionCost(s[i], t[j]),
            )
        }
    }
    return d[a.length][b.length]
}

// Substituting a letter for itself is free; for a different letter it is 1 if both come from the same
// sound group and 2 otherwise. Letters outside any group get different defaults so they never share a group.
private fun substitutionCost(a: Char, b: Char): Int {
    if (a == b) return 0
    return if (SOUND_GROUP[a] ?: -1 == SOUND_GROUP[b] ?: -2) 1 else 2
}

// A letter following h or w costs a single step to insert or delete.
private fun gapCost(previous: Char, current: Char): Int =
    if (previous != current && (previous == 'h' || previous == 'w')) 1 else substitutionCost(previous, current)

/**
 * Jaro-Winkler similarity in [0, 1]: the Jaro score, boosted when the strings agree on their opening
 * characters (up to four).
 */
fun jaroWinkler(a: String, b: String): Double {
    val score = jaro(a, b)
    val sharedPrefix = (0 until minOf(4, a.length, b.length)).takeWhile { a[it] == b[it] }.size
    // For "martha" vs "marhta", Jaro is 0.944; three shared letters give 0.944 + 0.3 × 0.056 ≈
    // 0.961.
    return score + sharedPrefix * PREFIX_SCALE * (1 - score)
}

private fun jaro(a: String, b: String): Double {
    if (a == b) return 1.0
    if (a.isEmpty() || b.isEmpty()) return 0.0

    // Letters match only within this offset of the same index; two six-letter strings allow 2.
    val window = maxOf(maxOf(a.length, b.length) / 2 - 1, 0)
    val aMatched = BooleanArray(a.length)
    val bMatched = BooleanArray(b.length)
    var matches = 0

    for (i in a.indices) {
        val from = maxOf(0, i - window)
        val to = minOf(b.length - 1, i + window)
        for (j in from..to) {
            if (!bMatched[j] && b[j] == a[i]) {
                aMatched[i] = true
                bMatched[j] = true
                matches++
                break
            }
        }
    }
    if (matches == 0) return 0.0

    var transpositions = 0
    var k = 0
    for (i in a.indices) {
        if (!aMatched[i]) continue
        // Each match flags one letter on each side, so k finds the matching partner in order.
        while (!bMatched[k]) k++
        if (a[i] != b[k]) transpositions++
        k++
    }
    // A swapped pair shows up as two mismatches, hence the halving.
    transpositions /= 2

    val m = matches.toDouble()
    return (m / a.length + m / b.length + (m - transpositions) / m) / 3.0
}
