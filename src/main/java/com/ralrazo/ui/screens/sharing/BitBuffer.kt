/*
 * Collects bits in append order and packs them into bytes highest bit first, zero-padding the
 * final byte.
 */
package com.ralrazo.ui.screens.sharing

internal class BitBuffer {
    private val bits = mutableListOf<Boolean>()
    val size: Int get() = bits.size
    fun append(value: Int, length: Int) {
        // Writes the low length bits, highest first; append(5, 3) adds true, false, true.
        for (i in length - 1 downTo 0) bits.add(value shr i and 1 == 1)
    }
    fun toByteArray(): ByteArray {
        // Rounds up, so 9 bits need 2 bytes.
        val result = ByteArray((bits.size + 7) / 8)
        for (byteIndex in result.indices) {
            var value = 0
            for (bit in 0 until 8) {
                val absolute = byteIndex * 8 + bit
                if (absolute < bits.size && bits[absolute]) value = value or (1 shl (7 - bit))
            }
            result[byteIndex] = value.toByte()
        }
        return result
    }
}
