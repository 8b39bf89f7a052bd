package com.ralrazo.colour.neural

/** An unsigned uint16 tensor view into the blob. */
internal class U16(private val buf: NeuralBuffer, private val at: Int, val size: Int) {
    /**
     * The mask widens to 0..65535; without it, 0xFFFF would read as -1.
     */
    operator fun get(i: Int) = buf.short_(at + 2 * i).toInt() and 0xFFFF

    /** Decode the whole tensor once into an IntArray (bulk read + local
     * little-endian decode) — same values as per-element get. */
    fun toIntArray(): IntArray {
        val raw = ByteArray(2 * size); buf.bytes(at, raw, 0, 2 * size)
        // Each element is 2 bytes with the low byte first, matching get.
        return IntArray(size) { i -> (raw[2 * i].toInt() and 0xFF) or ((raw[2 * i + 1].toInt() and 0xFF) shl 8) }
    }
}
