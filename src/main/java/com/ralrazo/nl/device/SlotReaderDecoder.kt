package com.ralrazo.nl.device

import kotlin.math.min

/**
 * Char-level slot reader with greedy decoding.
 *
 * The decoder step is abstracted behind a `step` lambda.
 * `encode(x)` -> encoder states; `step(prevId, state) -> (logits, state')`.
 */
class SlotReaderDecoder(
    private val encode: (LongArray) -> Any?,
    private val step: (Int, Any?) -> Pair<FloatArray, Any?>,
) {
    /** Greedily decode the slot value. Returns (text, confidence), where confidence is
     *  the lowest top-token softmax probability over the decoded steps. */
    fun read(text: String): Pair<String, Float> {
        var state = encode(encodeIn(text))
        var prev = SOS
        val out = StringBuilder()
        var conf = 1f
        repeat(MAX_OUT) {
            val (logits, s2) = step(prev, state)
            state = s2
            val probs = softmax(logits)
            val i = argmax(probs)
            // Confidence is the weakest step, so one uncertain character lowers the whole read.
            conf = min(conf, probs[i])
            // EOS ends decoding and is never appended.
            if (i == EOS) return out.toString() to conf
            // Ids 0-2 (PAD, SOS, EOS) have no token and append nothing.
            out.append(OUT_REV[i] ?: "")
            prev = i
        }
        // Reaching MAX_OUT without EOS returns the text so far.
        return out.toString() to conf
    }

    companion object {
        const val PAD = 0
        const val SOS = 1
        const val EOS = 2
        const val MAX_OUT = 24
        const val MAX_IN = 60
        const val GATE = 0.97f

        private const val IN_CHARS = " abcdefghijklmnopqrstuvwxyz0123456789-'"
        /**
         * toSet().sorted() removes repeated characters and fixes id order; "<N1>" is appended as
         * one token, taking the last id.
         */
        private val OUT_CHARS: List<String> =
            "+PDWMBY THISNEXDAYKWEK()MonTueWedThuFriSatSun0123456789".toSet().sorted()
                .map { it.toString() } + "<N1>"
        /** id -> token (3 = first emit char). */
        val OUT_REV: Map<Int, String> = OUT_CHARS.withIndex().associate { (i, c) -> (i + 3) to c }
        /**
         * Three is added for the reserved PAD, SOS and EOS ids.
         */
        val OUT_SIZE: Int = OUT_CHARS.size + 3

        // Characters outside IN_CHARS map to the index of ' '.
        private fun inIx(cp: Int): Int {
            // Code points outside the BMP cannot be in IN_CHARS.
            val k = if (cp < 0x10000) IN_CHARS.indexOf(cp.toChar()) else -1
            // Unknown characters fall back to index 0 (space), giving id 3.
            return (if (k >= 0) k else 0) + 3
        }

        fun encodeIn(text: String): LongArray {
            val cps = CodePoints.of(CodePoints.strip(text.lowercase()))
            val n = min(cps.size, MAX_IN)
            // Empty input still yields one space id, so the encoder never gets an empty array.
            if (n == 0) return longArrayOf(inIx(' '.code).toLong())
            val ids = LongArray(n)
            for (k in 0 until n) ids[k] = inIx(cps[k]).toLong()
            return ids
        }

        internal fun softmax(logits: FloatArray): FloatArray {
            var m = Float.NEGATIVE_INFINITY
            for (x in logits) if (x > m) m = x
            // Subtracting the max keeps exp from overflowing; logits [1000, 1000] give [0.5, 0.5].
            val e = DoubleArray(logits.size) { kotlin.math.exp((logits[it] - m).toDouble()) }
            var s = 0.0
            for (x in e) s += x
            return FloatArray(e.size) { (e[it] / s).toFloat() }
        }

        internal fun argmax(xs: FloatArray): Int {
            var best = 0
            // Ties keep the lowest index.
            for (k in 1 until xs.size) if (xs[k] > xs[best]) best = k
            return best
        }
    }
}
