package com.ralrazo.colour.neural

/** An unsigned uint8 tensor view into the blob. */
internal class U8(private val buf: NeuralBuffer, private val at: Int, val size: Int) {
    /**
     * The mask maps byte -1 to 255, keeping get in 0..255.
     */
    operator fun get(i: Int): Int = buf.byte_(at + i).toInt() and 0xFF

    /** Decode the whole tensor once into a ByteArray (bulk read).
     * Same bytes as per-element get. */
    fun toByteArray(): ByteArray {
        // These stay signed bytes, so values above 127 read negative here, unlike from get.
        val a = ByteArray(size)
        buf.bytes(at, a, 0, size)
        return a
    }

    /** [toByteArray] widened to Int (0..255) — same values as [get]. */
    fun toIntArray(): IntArray {
        val b = toByteArray()
        // The same mask as get restores the 0..255 range.
        return IntArray(size) { b[it].toInt() and 0xFF }
    }
}
