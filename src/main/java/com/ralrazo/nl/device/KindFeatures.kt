package com.ralrazo.nl.device

/**
 * Hashed features of a text: its words, word bigrams, the first word and
 * character 3- to 5-grams, each hashed with CRC-32 into [BUCKETS] buckets
 * unless told otherwise.
 */
internal object KindFeatures {

    fun ids(text: String, buckets: Int = BUCKETS): LongArray {
        val low = text.lowercase()
        val tokens = CodePoints.split(low)
        val words = mutableListOf<String>()
        for (t in tokens) words += "w:$t"
        for (i in 0 until tokens.size - 1) words += "b:${tokens[i]} ${tokens[i + 1]}"
        // Always added, so even empty text yields at least one feature.
        words += "s:${tokens.firstOrNull() ?: ""}"
        // Padding with spaces lets character grams mark word edges.
        val padded = CodePoints.of(" $low ")
        for (n in 3..5) {
            // Text shorter than n adds no grams of that length.
            for (i in 0..padded.size - n) words += "c:${CodePoints.string(padded, i, i + n)}"
        }
        return LongArray(words.size) { Crc32.of(words[it].encodeToByteArray()) % buckets }
    }

    /** 64K buckets. */
    const val BUCKETS = 1 shl 16
}
