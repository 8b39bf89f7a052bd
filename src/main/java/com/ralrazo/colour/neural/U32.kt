package com.ralrazo.colour.neural

/** An unsigned uint32 tensor view into the blob. */
internal class U32(private val buf: NeuralBuffer, private val at: Int, val size: Int) {
    /**
     * This returns raw Int bits, so values of 2^31 or more come back negative. Widen with toLong()
     * and 0xFFFFFFFFL for the unsigned value.
     */
    operator fun get(i: Int) = buf.int_(at + 4 * i)

    /** Decode the whole tensor once into an IntArray (bulk read + local
     * little-endian decode) — same values as per-element get. */
    fun toIntArray(): IntArray {
        val raw = ByteArray(4 * size); buf.bytes(at, raw, 0, 4 * size)
        // Decoded the same way as int_, so the results equal get.
        return IntArray(size) { i ->
            val o = 4 * i
            (raw[o].toInt() and 0xFF) or ((raw[o + 1].toInt() and 0xFF) shl 8) or
                ((raw[o + 2].toInt() and 0xFF) shl 16) or ((raw[o + 3].toInt() and 0xFF) shl 24)
        }
    }
}
