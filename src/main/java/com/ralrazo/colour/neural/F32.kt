package com.ralrazo.colour.neural

/** A float32 tensor view into the blob. */
internal class F32(private val buf: NeuralBuffer, private val at: Int, val size: Int) {
    /**
     * Elements are 4 bytes wide, so element 3 of a tensor at byte 100 is read at 112.
     */
    operator fun get(i: Int) = buf.float_(at + 4 * i)

    /** Read [until]-[from] contiguous floats in one bulk read, decoded locally. */
    fun copyOfRange(from: Int, until: Int): FloatArray {
        // from and until are element indices, and until is exclusive.
        val n = until - from
        val raw = ByteArray(4 * n); buf.bytes(at + 4 * from, raw, 0, 4 * n)
        return FloatArray(n) { i ->
            val o = 4 * i
            // This uses the same little-endian assembly as int_, so values equal those from get.
            Float.fromBits((raw[o].toInt() and 0xFF) or ((raw[o + 1].toInt() and 0xFF) shl 8) or
                ((raw[o + 2].toInt() and 0xFF) shl 16) or ((raw[o + 3].toInt() and 0xFF) shl 24))
        }
    }

    /** Decode the whole tensor once into a FloatArray (bulk read + local
     * little-endian decode) — same values as per-element get. */
    fun toFloatArray(): FloatArray {
        val raw = ByteArray(4 * size); buf.bytes(at, raw, 0, 4 * size)
        return FloatArray(size) { i ->
            val o = 4 * i
            Float.fromBits((raw[o].toInt() and 0xFF) or ((raw[o + 1].toInt() and 0xFF) shl 8) or
                ((raw[o + 2].toInt() and 0xFF) shl 16) or ((raw[o + 3].toInt() and 0xFF) shl 24))
        }
    }
}
