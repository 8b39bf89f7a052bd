/*
 * Decodes little-endian values from a heap ByteArray by masking each byte to 0..255 and shifting
 * it into place; double_ joins two int_ reads, low word first.
 */
package com.ralrazo.colour.neural

/** NeuralBuffer over a heap ByteArray. */
internal class ByteArrayNeuralBuffer(private val b: ByteArray) : NeuralBuffer {
    override fun byte_(at: Int): Byte = b[at]

    override fun short_(at: Int): Short =
        ((b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8)).toShort()

    override fun int_(at: Int): Int =
        (b[at].toInt() and 0xFF) or
            ((b[at + 1].toInt() and 0xFF) shl 8) or
            ((b[at + 2].toInt() and 0xFF) shl 16) or
            ((b[at + 3].toInt() and 0xFF) shl 24)

    override fun float_(at: Int): Float = Float.fromBits(int_(at))

    override fun double_(at: Int): Double {
        // Masking the low word stops its sign bit from filling the upper 32 bits before the OR.
        val lo = int_(at).toLong() and 0xFFFFFFFFL
        val hi = int_(at + 4).toLong()
        return Double.fromBits((hi shl 32) or lo)
    }

    override fun bytes(at: Int, dst: ByteArray, off: Int, len: Int) {
        b.copyInto(dst, off, at, at + len)
    }
}
