/*
 * Numeric helpers over flat arrays: reading and comparing three-value anchor entries, and applying
 * a dense layer.
 */
@file:JvmName("PicoColourModelKt")

package com.ralrazo.colour.pico

import kotlin.math.sqrt

internal fun anchorColour(table: FloatArray, anchor: Int): FloatArray =
    FloatArray(3) { axis -> table[anchor * 3 + axis] }

/**
 * Euclidean distance between the three components of two anchors.
 */
internal fun distance(table: FloatArray, a: Int, b: Int): Float {
    var sum = 0f
    for (axis in 0 until 3) {
        val diff = table[a * 3 + axis] - table[b * 3 + axis]
        sum += diff * diff
    }
    return sqrt(sum)
}

/**
 * Treats w as row-major rows×cols; each output is the bias plus that row's dot product with x, so
 * x needs at least cols values.
 */
internal fun dense(w: PicoColourData.Matrix, b: FloatArray, x: FloatArray): FloatArray {
    val output = FloatArray(w.rows)
    for (row in output.indices) {
        var sum = b[row]
        val offset = row * w.cols
        for (column in 0 until w.cols) sum += w.values[offset + column] * x[column]
        output[row] = sum
    }
    return output
}
