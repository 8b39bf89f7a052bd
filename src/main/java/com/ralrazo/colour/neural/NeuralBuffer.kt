package com.ralrazo.colour.neural

/** Little-endian byte view over the neural blob bytes plus typed reads. */
internal interface NeuralBuffer {
    /**
     * Offsets are byte positions, and multi-byte reads are little-endian.
     */
    fun byte_(at: Int): Byte
    fun short_(at: Int): Short
    fun int_(at: Int): Int
    fun float_(at: Int): Float
    fun double_(at: Int): Double
    fun bytes(at: Int, dst: ByteArray, off: Int, len: Int)
}
