/*
 * Maps an array of token ids to one unit-length embedding vector. The constructor loads every
 * weight by name from the data object; each layer's names carry its index, as in "pico.l0.q.w".
 * encode caps the ids to the position table's length and builds one vector per position: the
 * token's hash row is projected, then the position row and the shared type vector are added, then
 * layer norm is applied. Each layer then applies attention and an MLP, each followed by a residual
 * add and layer norm. The result is a mean over positions scaled to unit length, and no state
 * changes between calls.
 */
package com.ralrazo.colour.pico

import kotlin.math.sqrt

/**
 * Inferencer for a tiny transformer encoder.
 *
 * Hashed token rows are projected, combined with position and type-0 embeddings,
 * passed through [LAYERS] post-LN encoder layers with [HEADS] attention heads, and
 * mean-pooled into one unit vector.
 */
class PicoEncoder(data: PicoColourData) {
    private companion object {
        const val LAYERS = 2
        const val HEADS = 2
        const val LAYER_NORM_EPS = 1e-12f
    }

    private val hash: PicoColourData.Matrix = data.quantisedMatrix("pico.hash")
    /**
     * The projection's output width must match the widths of the position rows, typeTable and lnW,
     * because all of them are combined element by element.
     */
    private val proj = Dense(data.matrix("pico.proj.w"), data.floats("pico.proj.b"))
    private val positions: PicoColourData.Matrix = data.matrix("pico.pos")
    private val typeTable: FloatArray = data.floats("pico.type0")
    private val lnW: FloatArray = data.floats("pico.ln.w")
    private val lnB: FloatArray = data.floats("pico.ln.b")
    private val layers: List<Layer> = List(LAYERS) { li ->
        fun d(name: String) = Dense(data.matrix("pico.l$li.$name.w"), data.floats("pico.l$li.$name.b"))
        Layer(
            q = d("q"), k = d("k"), v = d("v"), o = d("o"),
            ln1w = data.floats("pico.l$li.ln1.w"), ln1b = data.floats("pico.l$li.ln1.b"),
            up = d("up"), down = d("down"),
            ln2w = data.floats("pico.l$li.ln2.w"), ln2b = data.floats("pico.l$li.ln2.b")
        )
    }

    /**
     * @param ids token ids.
     * @return the mean-pooled, unit-length embedding.
     */
    fun encode(ids: IntArray): FloatArray {
        // An empty ids array passes through embed but throws at the first q[0] inside attention.
        var x = embed(cappedIds(ids))
        for (layer in layers) x = encoderLayer(x, layer)
        return meanUnit(x)
    }

    /** Ids beyond the position table are dropped; the last id is kept in the final slot. */
    private fun cappedIds(ids: IntArray): IntArray =
        if (ids.size <= positions.rows) ids
        else ids.copyOfRange(0, positions.rows - 1) + ids.last()

    private fun embed(ids: IntArray): Array<FloatArray> =
        Array(ids.size) { pos ->
            val token = FloatArray(hash.cols) { c -> hash.values[ids[pos] * hash.cols + c] }
            val h = proj.apply(token)
            for (c in h.indices)
                // Position pos selects its own row, while the same type vector is added at every
                // position.
                h[c] += positions.values[pos * positions.cols + c] + typeTable[c]
            layerNorm(h, lnW, lnB)
        }

    private fun encoderLayer(x: Array<FloatArray>, l: Layer): Array<FloatArray> {
        val n = x.size
        val q = x.map(l.q::apply)
        val k = x.map(l.k::apply)
        val v = x.map(l.v::apply)
        val attended = attention(q, k, v)
        /* post-LN residual blocks: proj, +x, LN, MLP, +x, LN. */
        val h1 = Array(n) { t ->
            val a = l.o.apply(attended[t])
            for (c in a.indices) a[c] += x[t][c]
            // The first residual uses the layer input x, so h1 must be complete before the MLP
            // block reads it.
            layerNorm(a, l.ln1w, l.ln1b)
        }
        return Array(n) { t ->
            val hidden = l.up.apply(h1[t])
            for (c in hidden.indices) hidden[c] = gelu(hidden[c])
            val out = l.down.apply(hidden)
            for (c in out.indices) out[c] += h1[t][c]
            layerNorm(out, l.ln2w, l.ln2b)
        }
    }

    /** Multi-head scaled dot-product attention, scale = 1/sqrt(head width). */
    private fun attention(q: List<FloatArray>, k: List<FloatArray>, v: List<FloatArray>): Array<FloatArray> {
        val n = q.size
        // Example: width 64 with 2 heads gives headDim 32 and a scale of about 0.177.
        val headDim = q[0].size / HEADS
        val inverseRootD = 1f / sqrt(headDim.toFloat())
        // The output starts at zero, and each head adds only into its own column slice, base until
        // base+headDim, so the heads fill disjoint columns.
        val out = Array(n) { FloatArray(q[0].size) }
        for (h in 0 until HEADS) {
            val base = h * headDim
            for (i in 0 until n) {
                // There is no mask, so every position attends to every position, including itself.
                val scores = FloatArray(n) { j -> dot(q[i], k[j], base, headDim) * inverseRootD }
                softmaxInPlace(scores)
                for (j in 0 until n) {
                    for (c in base until base + headDim) out[i][c] += scores[j] * v[j][c]
                }
            }
        }
        return out
    }

    /** Mean over positions without mask, then scaled to unit length. */
    private fun meanUnit(x: Array<FloatArray>): FloatArray {
        val dim = x[0].size
        // The sums are accumulated in Double before converting back to Float.
        val mean = FloatArray(dim) { c -> x.sumOf { it[c].toDouble() }.toFloat() / x.size }
        val norm = sqrt(mean.sumOf { (it * it).toDouble() }).toFloat()
        // A mean vector of all zeros gives a norm of 0, and 0/0 fills the result with NaN.
        for (i in mean.indices) mean[i] /= norm
        return mean
    }

    private fun layerNorm(x: FloatArray, w: FloatArray, b: FloatArray): FloatArray {
        val mean = x.average().toFloat()
        // This is the population variance, dividing by size rather than size minus 1.
        val variance = x.fold(0f) { acc, value -> acc + (value - mean) * (value - mean) } / x.size
        // The epsilon keeps inv finite when all entries are equal, which makes the variance zero.
        val inv = 1f / sqrt(variance + LAYER_NORM_EPS)
        return FloatArray(x.size) { i -> (x[i] - mean) * inv * w[i] + b[i] }
    }

    /** A linear layer: `W x + b`, row major `W`. */
    private class Dense(val w: PicoColourData.Matrix, val b: FloatArray) {
        /**
         * The output length is w.rows, and x must hold at least w.cols entries.
         */
        fun apply(x: FloatArray): FloatArray = FloatArray(w.rows) { i ->
            var sum = b[i]
            val row = i * w.cols
            for (c in 0 until w.cols) sum += w.values[row + c] * x[c]
            sum
        }
    }

    private class Layer(
        val q: Dense, val k: Dense, val v: Dense, val o: Dense,
        val ln1w: FloatArray, val ln1b: FloatArray,
        val up: Dense, val down: Dense,
        val ln2w: FloatArray, val ln2b: FloatArray
    )
}
