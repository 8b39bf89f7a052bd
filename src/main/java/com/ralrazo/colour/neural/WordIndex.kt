package com.ralrazo.colour.neural

/** A flat open-addressing hash map from a 64-bit token hash to a node id; lookups of
 * an absent key return null.
 *
 * [slot] finds the live key or the empty slot where a new key would go, both by the same
 * linear probe; [get] and [contains] are thin reads of it, and [put] writes through it in
 * place, replacing a live key's value rather than chaining a duplicate node, so a slot is
 * claimed once and updated thereafter.
 */
internal class WordIndex(expected: Int) {
    private val cap: Int
    private val mask: Int
    private val keys: LongArray
    private val nodes: IntArray

    init {
        var c = 16
        // Capacity is a power of two at least twice expected, so the table stays at most half
        // full; expected 100 gives 256.
        while (c < expected * 2) c = c shl 1
        cap = c
        mask = cap - 1
        keys = LongArray(cap)
        nodes = IntArray(cap)
    }

    private fun slot(h: Long): Int {
        // Folding the high word in lets every hash bit affect the start slot, since the mask keeps
        // only low bits.
        var i = ((h xor (h ushr 32)).toInt()) and mask
        // Zero marks an empty slot. The table never grows, so this probe ends only while some slot
        // is still empty.
        while (keys[i] != 0L && keys[i] != h) i = (i + 1) and mask
        return i
    }

    /** Inserts [h] at [node], bumping any earlier hit. Returns the prior node or -1. */
    fun put(h: Long, node: Int): Int {
        val i = slot(h)
        val old = if (keys[i] == h) nodes[i] else -1
        keys[i] = h
        nodes[i] = node
        return old
    }

    /** Adds [h]→[node] only if [h] is not already present. */
    fun putIfAbsent(h: Long, node: Int) {
        val i = slot(h)
        if (keys[i] != h) {
            keys[i] = h
            nodes[i] = node
        }
    }

    fun get(h: Long): Int? {
        val i = slot(h)
        return if (keys[i] == h) nodes[i] else null
    }

    operator fun get(text: String): Int? = get(hash(text))
    operator fun contains(text: String): Boolean = get(text) != null

    companion object {
        /** FNV-1a over the bytes; 0 is reserved for empty slots, so it maps to 1. */
        fun hash(b: ByteArray, from: Int = 0, until: Int = b.size): Long {
            var h = -0x340d631b7bdddcdbL
            for (i in from until until) {
                h = h xor (b[i].toLong() and 0xff)
                h *= 1099511628211L
            }
            return if (h == 0L) 1L else h
        }

        fun hash(text: String): Long = hash(text.encodeToByteArray())
    }
}
