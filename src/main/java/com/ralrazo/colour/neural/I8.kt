package com.ralrazo.colour.neural

/** A signed int8 tensor view into the blob. */
internal class I8(private val buf: NeuralBuffer, private val at: Int, val size: Int) {
    /**
     * Byte offset equals element index, and values stay signed (-128..127).
     */
    operator fun get(i: Int): Byte = buf.byte_(at + i)

    /** Copies [len] bytes starting at element [from] into [dst] from index 0. */
    fun copyInto(dst: ByteArray, from: Int, len: Int) { buf.bytes(at + from, dst, 0, len) }

    /** Decode the whole tensor once into a ByteArray (bulk read). Same bytes. */
    fun toByteArray(): ByteArray = ByteArray(size).also { buf.bytes(at, it, 0, size) }
}
