/*
 * Scores a square module matrix (true is dark, indexed row then column) as the sum of four
 * independent penalties: long same-colour runs in rows and columns, same-colour 2×2 blocks,
 * dark-light-dark-dark-dark-light-dark patterns beside a light margin, and how far the dark share
 * strays from half. Only score is public, and each helper only reads the matrix.
 */
package com.ralrazo.ui.screens.sharing

import kotlin.math.abs

internal object Penalty {
    fun score(modules: Array<BooleanArray>, size: Int): Int =
        runs(modules, size) + blocks(modules, size) + finderLike(modules, size) + balance(modules, size)

    private fun runs(m: Array<BooleanArray>, n: Int): Int {
        var score = 0
        for (i in 0 until n) {
            val row = (0 until n).map { m[i][it] }
            score += runPenalty(row)
            val col = (0 until n).map { m[it][i] }
            score += runPenalty(col)
        }
        return score
    }

    /**
     * A run of five equal modules scores 3 and each further module adds 1, so a run of 7 scores 5;
     * the check after the loop scores a run that reaches the line's end.
     */
    private fun runPenalty(line: List<Boolean>): Int {
        var score = 0
        var run = 1
        for (i in 1 until line.size) {
            if (line[i] == line[i - 1]) run++
            else {
                if (run >= 5) score += 3 + (run - 5)
                run = 1
            }
        }
        if (run >= 5) score += 3 + (run - 5)
        return score
    }

    private fun blocks(m: Array<BooleanArray>, n: Int): Int {
        var score = 0
        for (y in 0 until n - 1) for (x in 0 until n - 1) {
            val c = m[y][x]
            // Overlapping windows each count, so a solid 3×3 square scores 4 windows × 3 = 12.
            if (c == m[y][x + 1] && c == m[y + 1][x] && c == m[y + 1][x + 1]) score += 3
        }
        return score
    }

    private fun finderLike(m: Array<BooleanArray>, n: Int): Int {
        // penalize dark-light-dark-dark-dark-light-dark patterns in rows/cols that border a light run
        val pat = booleanArrayOf(true, false, true, true, true, false, true)
        var score = 0
        for (i in 0 until n) {
            for (j in 0..(n - 7)) {
                val rowMatch = (0 until 7).all { m[i][j + it] == pat[it] }
                val colMatch = (0 until 7).all { m[j + it][i] == pat[it] }
                if (rowMatch && hasQuietRun(m, i, j, true, n)) score += 40
                if (colMatch && hasQuietRun(m, i, j, false, n)) score += 40
            }
        }
        return score
    }

    private fun hasQuietRun(m: Array<BooleanArray>, i: Int, j: Int, horizontal: Boolean, n: Int): Boolean {
        // Either the four modules before or the four after the pattern must be light; positions
        // past the edge count as light.
        val beforeOk = (j - 4 until j).all { k -> isLightOrOutside(n, horizontal, m, i, k) }
        val afterOk = (j + 7 until j + 11).all { k -> isLightOrOutside(n, horizontal, m, i, k) }
        return beforeOk || afterOk
    }

    private fun isLightOrOutside(n: Int, horizontal: Boolean, m: Array<BooleanArray>, i: Int, k: Int): Boolean = when {
        k !in 0 until n -> true
        horizontal -> !m[i][k]
        else -> !m[k][i]
    }

    private fun balance(m: Array<BooleanArray>, n: Int): Int {
        val dark = m.sumOf { row -> row.count { it } }
        val total = n * n
        val pct = dark * 100 / total
        // Integer division floors each step: 43% dark gives 7/5 = 1, so 10 points; anything from
        // 46% to 54% scores 0.
        val deviation = abs(pct - 50) / 5
        return deviation * 10
    }
}
