package com.ralrazo.categories

import java.util.Locale
import kotlin.math.sqrt

/**
 * Turns text into a vector, so texts of like meaning score close under [cosineSimilarity].
 * [version] changes whenever the vectors would; rows embedded under another version are stale.
 */
interface EmbeddingModel {
    val version: Int

    suspend fun embed(text: String): FloatArray
}

/**
 * The embedding model the app makes itself: words, word pairs and the character trigrams of
 * each word, hashed into [dimensions] signed buckets and scaled to unit length. Texts that share
 * words or word stems score high; texts that share nothing score 0. Letters are lowercased and
 * stripped of accents first, so "Café" and "cafe" embed alike.
 */
class HashedNgramEmbeddingModel(private val dimensions: Int = 512) : EmbeddingModel {

    override val version: Int = 1

    override suspend fun embed(text: String): FloatArray = vectorOf(text)

    /** The vector of [text]; all zeros when it has no letters or digits. */
    fun vectorOf(text: String): FloatArray {
        val vector = FloatArray(dimensions)
        val words = words(text)
        for (word in words) {
            add(vector, "w:$word", WORD_WEIGHT)
            val marked = "<$word>"
            for (i in 0..marked.length - 3) add(vector, "c:" + marked.substring(i, i + 3), TRIGRAM_WEIGHT)
        }
        for (i in 0 until words.size - 1) add(vector, "p:${words[i]} ${words[i + 1]}", PAIR_WEIGHT)
        val length = sqrt(vector.fold(0f) { sum, v -> sum + v * v })
        if (length > 0f) for (i in vector.indices) vector[i] /= length
        return vector
    }

    private fun words(text: String): List<String> =
        canonicalDecomposition(text)
            .replace(MARKS, "")
            .lowercase(Locale.ROOT)
            .split(NOT_WORD)
            .filter { it.isNotEmpty() }

    // FNV-1a picks the bucket; one bit of the hash picks the sign, so collisions cancel out
    // on average instead of piling up.
    private fun add(vector: FloatArray, feature: String, weight: Float) {
        var hash = FNV_OFFSET
        for (ch in feature) {
            hash = hash xor ch.code
            hash *= FNV_PRIME
        }
        val bucket = ((hash ushr 1) % dimensions)
        vector[bucket] += if (hash and 1 == 0) weight else -weight
    }

    private companion object {
        val MARKS = Regex("\\p{Mn}+")
        val NOT_WORD = Regex("[^\\p{L}\\p{N}]+")
        const val FNV_OFFSET = -0x7ee3623b // 2166136261 as a signed Int
        const val FNV_PRIME = 16777619
        const val WORD_WEIGHT = 1.0f
        const val PAIR_WEIGHT = 0.5f
        const val TRIGRAM_WEIGHT = 0.4f
    }
}
