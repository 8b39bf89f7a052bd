package com.ralrazo.ui.screens.sharing

/**
 * Reed-Solomon encoding over GF(256), for QR error correction.
 */
internal object ReedSolomon {
    /** The QR code's reducing polynomial for GF(256). */
    private const val PRIMITIVE = 0x11d

    /** `exp[i]` is alpha^i, doubled so `exp[log a + log b]` needs no modulo. */
    private val exp = IntArray(512)
    /**
     * log[0] is never set. multiply checks for zero before looking anything up.
     */
    private val log = IntArray(256)

    init {
        var value = 1
        for (power in 0..254) {
            exp[power] = value
            log[value] = power
            value = value shl 1
            // Shifting past eight bits is reduced by xor with the polynomial. For example, alpha^8
            // = 0x100 xor 0x11d = 0x1d.
            if (value >= 256) value = value xor PRIMITIVE
        }
        // Since alpha^255 = 1, the table repeats every 255. Two logs sum to at most 508.
        for (power in 255 until 512) exp[power] = exp[power - 255]
    }

    /**
     * The RS generator polynomial with [degree] roots, highest coefficient first:
     * `g(x) = (x - a^0)(x - a^1)...(x - a^(degree-1))`.
     */
    private fun generator(degree: Int): IntArray {
        var poly = intArrayOf(1)
        for (root in 0 until degree) {
            val next = IntArray(poly.size + 1)
            for (i in poly.indices) {
                next[i] = next[i] xor poly[i]
                // Multiplies by (x - a^root). Subtraction is xor here, so this adds poly·x and
                // poly·a^root.
                next[i + 1] = next[i + 1] xor multiply(poly[i], exp[root])
            }
            poly = next
        }
        return poly
    }

    private fun multiply(a: Int, b: Int): Int =
        if (a == 0 || b == 0) 0 else exp[log[a] + log[b]]

    /**
     * Computes the [ecCodewords] parity bytes for [data] by polynomial long division: run the
     * data through the generator's coefficients and the register left behind is the remainder.
     */
    fun encode(data: ByteArray, ecCodewords: Int): ByteArray {
        val gen = generator(ecCodewords)
        val remainder = IntArray(ecCodewords)
        for (byte in data) {
            // The mask undoes Byte sign extension. factor is the leading term left after adding
            // the next data byte.
            val factor = (byte.toInt() and 0xFF) xor remainder[0]
            // Drops the leading term, which factor cancels.
            System.arraycopy(remainder, 1, remainder, 0, ecCodewords - 1)
            remainder[ecCodewords - 1] = 0
            for (i in 0 until ecCodewords) {
                // gen[0] is always 1, so gen[i + 1] lines up with remainder[i].
                remainder[i] = remainder[i] xor multiply(gen[i + 1], factor)
            }
        }
        // Every field value lies in 0..255, so each fits in a byte.
        return ByteArray(ecCodewords) { remainder[it].toByte() }
    }
}
