// Stands in for the outside layered-encryption library's pairing code: 24 Crockford base32
// characters (120 random bits) that two devices share to find and trust each other.
package org.layeredencryption.pairing

import org.layeredencryption.CryptoProvider

/** A pairing code. [canonical] is the bare 24 characters; [display] groups them in fours. */
class PairingCode private constructor(val canonical: String) {

    val display: String get() = canonical.chunked(4).joinToString("-")

    override fun equals(other: Any?): Boolean = other is PairingCode && other.canonical == canonical
    override fun hashCode(): Int = canonical.hashCode()
    override fun toString(): String = display

    companion object {
        const val LENGTH = 24
        private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

        /** A fresh random code. */
        fun generate(provider: CryptoProvider): PairingCode {
            val bits = provider.randomBytes(LENGTH * 5 / 8)
            var acc = 0
            var held = 0
            val out = StringBuilder()
            for (b in bits) {
                acc = (acc shl 8) or (b.toInt() and 0xff)
                held += 8
                while (held >= 5) {
                    held -= 5
                    out.append(ALPHABET[(acc shr held) and 31])
                }
            }
            return PairingCode(out.toString())
        }

        /**
         * Reads a typed or scanned code: case, spaces and dashes do not matter, and O, I and L read
         * as 0, 1 and 1. Throws [IllegalArgumentException] for anything that is not a code.
         */
        fun of(text: String): PairingCode {
            val bare = text.trim().uppercase().filterNot { it == '-' || it.isWhitespace() }
                .map { when (it) { 'O' -> '0'; 'I', 'L' -> '1'; else -> it } }
                .joinToString("")
            require(bare.length == LENGTH && bare.all { it in ALPHABET }) { "not a pairing code" }
            return PairingCode(bare)
        }
    }
}
