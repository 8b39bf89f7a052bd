package com.ralrazo.nl.device

/** Standard CRC-32 (IEEE), polynomial 0xEDB88320, init/final xor 0xFFFFFFFF.
 *
 *  Computed with `Int` (32-bit) arithmetic. */
object Crc32 {

    private val TABLE: IntArray = IntArray(256) { n ->
        var c = n
        // The reflected polynomial processes bits LSB-first, so the shift is ushr.
        repeat(8) { c = if (c and 1 != 0) (c ushr 1) xor 0xEDB88320.toInt() else c ushr 1 }
        c
    }

    fun of(bytes: ByteArray): Long {
        var c = -1 // 0xFFFFFFFF
        for (b in bytes) {
            // b.toInt() sign-extends negative bytes, and the `and 0xFF` masks the extension off.
            c = TABLE[(c xor b.toInt()) and 0xFF] xor (c ushr 8)
        }
        // Expose as an unsigned 32-bit value in a Long: ~c & 0xFFFFFFFF.
        return c.inv().toLong() and 0xFFFFFFFFL
    }
}
