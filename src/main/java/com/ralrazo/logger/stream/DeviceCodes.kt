package com.ralrazo.logger.stream

import kotlin.random.Random

/**
 * Short 4-character device codes built from [ALPHABET], either random ([random]) or derived
 * from a seed ([fromSeed]).
 */
object DeviceCodes {
    /** 29 characters; 0, 1, I, L, O, U and V are left out. */
    const val ALPHABET = "23456789ABCDEFGHJKMNPQRSTWXYZ"

    const val LENGTH = 4

    /** Random code. */
    fun random(random: Random = Random.Default): String =
        buildString(LENGTH) {
            // The bound is exclusive, so indices stay 0..28.
            repeat(LENGTH) { append(ALPHABET[random.nextInt(ALPHABET.length)]) }
        }

    /** Deterministic code from a stable seed; the seed bytes are reused cyclically. */
    fun fromSeed(seed: ByteArray): String =
        buildString(LENGTH) {
            // and 0xFF turns byte -1 into 255, and 255 % 29 = 23 picks 'S'. An empty seed throws
            // ArithmeticException.
            repeat(LENGTH) { i -> append(ALPHABET[(seed[i % seed.size].toInt() and 0xFF) % ALPHABET.length]) }
        }
}
