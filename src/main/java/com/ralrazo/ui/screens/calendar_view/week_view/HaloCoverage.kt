package com.ralrazo.ui.screens.calendar_view.week_view

import kotlin.math.max
import kotlin.math.sqrt

/** Minimum alpha at which a letter pixel counts as ink. */
private const val InkThreshold = 64

/** Distance used for cells that are not solid. */
private const val Far = 1e12

/**
 * Alpha (0..255) of the halo around the letters, per pixel: full within [reachPx] of the
 * filled glyphs, fading to zero over one pixel beyond that.
 */
fun haloCoverage(letters: IntArray, width: Int, height: Int, reachPx: Float): IntArray {
    val ink = BooleanArray(letters.size) { letters[it] >= InkThreshold }
    // Enclosed counters count as solid, so they take full halo alpha instead of a ring inside each
    // hole.
    val island = withCountersFilled(ink, width, height)
    val dist = squaredDistanceToNearest(island, width, height)
    val cover = IntArray(letters.size)
    for (i in cover.indices) {
        // Distances run between pixel centres. With reachPx 2, a pixel at distance 2 gets 0.5,
        // which becomes alpha 128.
        val coverage = (reachPx + 0.5f - sqrt(dist[i].toFloat())).coerceIn(0f, 1f)
        // Adding 0.5 before truncating rounds to the nearest alpha.
        cover[i] = (coverage * 255f + 0.5f).toInt()
    }
    return cover
}

/**
 * Ink plus every background pixel the image border cannot reach (enclosed counters), found
 * by a flood fill of the background starting from the border.
 */
internal fun withCountersFilled(ink: BooleanArray, width: Int, height: Int): BooleanArray {
    val exterior = BooleanArray(ink.size)
    // One slot per pixel is enough because seed marks a pixel exterior before pushing it, so no
    // index is pushed twice.
    val stack = IntArray(ink.size)
    var size = 0
    fun seed(index: Int) {
        if (!ink[index] && !exterior[index]) {
            exterior[index] = true
            stack[size++] = index
        }
    }

    for (x in 0 until width) {
        seed(x)
        // With height 1 both calls hit the same pixel, and the exterior check drops the repeat.
        seed((height - 1) * width + x)
    }
    for (y in 0 until height) {
        seed(y * width)
        seed(y * width + width - 1)
    }
    var top = 0
    while (top < size) {
        val index = stack[top++]
        // Checking x keeps the left and right steps from wrapping into the neighbouring row.
        val x = index % width
        if (x > 0) seed(index - 1)
        if (x < width - 1) seed(index + 1)
        if (index >= width) seed(index - width)
        if (index + width < ink.size) seed(index + width)
    }
    // Whatever the border cannot reach is treated as solid.
    return BooleanArray(ink.size) { !exterior[it] }
}

/**
 * Felzenszwalb-Huttenlocher transform: each cell becomes the SQUARED distance to the nearest
 * `true` cell, computed axis by axis from the lower envelope of parabolas.
 */
fun squaredDistanceToNearest(solid: BooleanArray, width: Int, height: Int): DoubleArray {
    // Using a finite Far avoids infinity minus infinity (NaN) in crossing. With no solid cell,
    // every distance stays near Far, so coverage is zero.
    val dist = DoubleArray(solid.size) { if (solid[it]) 0.0 else Far }
    // One set of scratch buffers, sized for the longer axis, serves both passes.
    val length = max(width, height)
    val f = DoubleArray(length)
    val d = DoubleArray(length)
    val hull = IntArray(length)
    // One extra slot, because cut[k + 1] is written when k reaches length - 1.
    val cut = DoubleArray(length + 1)

    // Columns first, then rows in place: the transform is separable.
    for (x in 0 until width) {
        for (y in 0 until height) f[y] = dist[y * width + x]
        lowerEnvelope(f, height, d, hull, cut)
        for (y in 0 until height) dist[y * width + x] = d[y]
    }
    for (y in 0 until height) {
        for (x in 0 until width) f[x] = dist[y * width + x]
        lowerEnvelope(f, width, d, hull, cut)
        for (x in 0 until width) dist[y * width + x] = d[x]
    }
    return dist
}

/** 1D squared distance transform of the first [n] values of [f] into [d]. */
private fun lowerEnvelope(f: DoubleArray, n: Int, d: DoubleArray, hull: IntArray, cut: DoubleArray) {
    var k = 0
    hull[0] = 0
    cut[0] = Double.NEGATIVE_INFINITY
    cut[1] = Double.POSITIVE_INFINITY
    // Here q is always greater than hull[k], so crossing never divides by zero.
    for (q in 1 until n) {
        var s = crossing(f, q, hull[k])
        // Pop the fronts that the new parabola makes unreachable.
        while (s <= cut[k]) {
            k--
            s = crossing(f, q, hull[k])
        }
        k++
        hull[k] = q
        cut[k] = s
        cut[k + 1] = Double.POSITIVE_INFINITY
    }
    k = 0
    for (q in 0 until n) {
        // Move to the parabola whose interval holds q, then read the envelope there.
        while (cut[k + 1] < q) k++
        val p = hull[k]
        d[q] = (q - p).toDouble() * (q - p) + f[p]
    }
}

/** Position where the parabolas rooted at [q] and [p] intersect. */
private fun crossing(f: DoubleArray, q: Int, p: Int): Double =
    (f[q] + q.toDouble() * q - (f[p] + p.toDouble() * p)) / (2.0 * q - 2.0 * p)
