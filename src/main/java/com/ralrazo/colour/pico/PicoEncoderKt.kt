/*
 * Provides float helpers for the encoder: a dot product over a column slice for per-head scores,
 * softmax, and GELU built on an erf approximation.
 */
package com.ralrazo.colour.pico

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sqrt

internal fun dot(a: FloatArray, b: FloatArray, base: Int, length: Int): Float {
    var s = 0f
    for (c in base until base + length) s += a[c] * b[c]
    return s
}

fun softmaxInPlace(x: FloatArray) {
    // Subtracting the maximum keeps every exp argument at or below zero, which avoids overflow
    // without changing the normalised result.
    val max = x.max()
    var sum = 0f
    for (i in x.indices) { x[i] = exp(x[i] - max); sum += x[i] }
    for (i in x.indices) x[i] /= sum
}

fun gelu(x: Float): Float = 0.5f * x * (1f + erf(x / sqrt(2f)))

/** Abramowitz-Stegun 7.1.26 approximation of erf. */
fun erf(x: Float): Float {
    // erf is odd, so the value is computed for |x| and the sign is restored.
    val sign = if (x >= 0) 1f else -1f
    val a = abs(x).toDouble()
    val t = 1.0 / (1.0 + 0.3275911 * a)
    val y = 1.0 - (((((1.061405429 * t - 1.453152027) * t) + 1.421413741) * t - 0.284496736) * t + 0.254829592) * t * exp(-a * a)
    return sign * y.toFloat()
}
