package com.ralrazo.colour.neural

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class NeuralColourModel(private val data: NeuralColourData) {
    private val nodeCount = data.nodeCount
    private val dim = data.conv2Bias.size
    private val centreCount = data.homeHex.size / 3
    private var learned: List<Learned> = emptyList()
    private var learnedIndex: Map<Int, Int> = emptyMap()

    /** Learn from the user's own titled events. [titles] maps title -> hex. [forget] maps a word to the
     *  index of the first title that still counts for that word's family. Titles in [certain] skip the
     *  corroboration checks; any other title needs at least two words and must pass [exists].
     *  Returns the learned list, which is also kept by the model. */
    fun learn(titles: Map<String, String>, forget: Map<String, Int> = emptyMap(),
              certain: Set<String> = emptySet(),
              exists: (String) -> Boolean = { existsByDefault(it) }): List<Learned> {
        val keys = titles.keys.toList()
        // One observation stream: every titled event that could be a colour signal, as (order, oklab, certain),
        // grouped by the nodes its title mentions.
        val ev = LinkedHashMap<Int, MutableList<Triple<Int, DoubleArray, Boolean>>>()
        for ((i, e) in titles.entries.withIndex()) {
            val (t, hex) = e
            val isCertain = t in certain
            if (!isCertain &&
                (t.trim().split(SPACES).count { it.isNotEmpty() } < 2 || !exists(t))) continue
            val lab = hexToOklab(hex)
            for (n in mentioned(t)) ev.getOrPut(n) { mutableListOf() }.add(Triple(i, lab, isCertain))
        }
        // Forgetting: drop the events before the newest removal for that meaning.
        val found = mutableListOf<Pair<Int, List<Triple<Int, DoubleArray, Boolean>>>>()
        for ((n, e) in ev) {
            val famWords: Set<String> = if (forget.isEmpty()) emptySet()
            else family(n).map { data.word(it).lowercase() }.toSet()
            // The cutoff is the highest index given for any word in the node's family, so the
            // latest removal wins; with no matching word it is 0 and nothing is dropped.
            val cutoff = forget.filterKeys { it in famWords }.values.maxOrNull() ?: 0
            var taught = emptyList<Triple<Int, DoubleArray, Boolean>>()
            var run = emptyList<Triple<Int, DoubleArray, Boolean>>()
            for (t in e) {
                if (t.first < cutoff) continue
                // A reading near the last taught one extends it at once, a certain reading starts it afresh,
                // and otherwise two near readings in a row are needed.
                if (taught.isNotEmpty() && learnNear(t.second, taught.last().second)) { taught = taught + t; run = emptyList(); continue }
                if (t.third) { taught = listOf(t); run = emptyList(); continue }
                run = if (run.isNotEmpty() && learnNear(t.second, run.last().second)) run + t else listOf(t)
                if (run.size >= 2) { taught = run; run = emptyList() }
            }
            if (taught.isNotEmpty()) found.add(n to taught)
        }
        val out = mutableListOf<Learned>(); val taken = HashSet<Int>()
        for ((n, taught) in found) {
            val ids = taught.map { it.first }.toSet()
            // Skip a node whose readings are all covered by a longer run of another node.
            if (found.any { it.first != n && it.second.size > taught.size && it.second.map { x -> x.first }.containsAll(ids) }) continue
            val y = FloatArray(centreCount)
            for (e in taught) {
                val lab = e.second
                val cd = colourDist(FloatArray(3) { lab[it].toFloat() })
                for (c in 0 until centreCount) y[c] += cd[c]
            }
            // y becomes the mean of the readings' colour distributions.
            for (c in y.indices) y[c] /= taught.size
            // The weight grows with the number of taught readings; name nodes take each reading more strongly.
            val w = 1.0 - Math.pow(1.0 - if (isNameNode(n)) 0.75 else 0.35, taught.size.toDouble())
            val topH = topOf(y)
            val sources = taught.map { keys[it.first] }
            // Each family member is learned only once, from the first node in found order that
            // reaches it.
            for (m in family(n)) if (taken.add(m))
                out += Learned(m, data.word(m), y,
                    data.hexOklab.copyOfRange(3 * topH, 3 * topH + 3), w, sources)
        }
        learned = out
        // Maps a node to its position in learned for lookups during blending.
        learnedIndex = learned.withIndex().associate { it.value.node to it.index }
        return learned
    }

    fun learned(): List<Learned> = learned

    /** Whether node [n] is a name. */
    private fun isNameNode(n: Int) = n < data.isName.size && data.isName[n].toInt() != 0

    private val lemmaNodes: IntArray by lazy {
        val l = IntArray(nodeCount); data.nodeLemma.forEachIndexed { i, v -> l[i] = v }
        // 255 in nodeLemma marks a node without a lemma and is stored as -1.
        for (i in l.indices) if (l[i] == 255) l[i] = -1
        l
    }
    private val familyCache = HashMap<Int, IntArray>()

    // Node indices that share n's lemma; a node at or past nodeCount, or without relatives, is its own family.
    private fun family(n: Int): List<Int> {
        if (n >= nodeCount) return listOf(n)
        val ln = lemmaNodes; val l = ln[n]
        val out = familyCache.getOrPut(l) {
            (0 until nodeCount).filter { ln[it] == l }.toIntArray()
        }
        return if (out.isEmpty()) listOf(n) else out.toList()
    }

    /** Blends the learned colours of the exact node, or else of the neighbours and the nodes the title
     *  mentions, into [p]. The learned share is at most 0.8. */
    private fun personalBlend(p: FloatArray, node: Int?, nb: Neighbours?, title: String): FloatArray {
        if (learned.isEmpty()) return p
        val m = LinkedHashMap<Int, Double>()
        if (node != null) learnedIndex[node]?.let { m[it] = learned[it].weight }
        else {
            val nbs = nb!!
            for ((q, j) in nbs.ids.withIndex()) learnedIndex[j]?.let {
                // Neighbour matches count at half strength, scaled by the neighbour's weight;
                // title mentions count at full weight.
                m[it] = (m[it] ?: 0.0) + 0.5 * nbs.w[q] * learned[it].weight
            }
            mentioned(title).forEach { n -> learnedIndex[n]?.let { m[it] = (m[it] ?: 0.0) + learned[it].weight } }
        }
        if (m.isEmpty()) return p
        // The learned share is 0.8 times the total weight, capped at 0.8, and each entry takes
        // w/tot of it; a total of 0.5 gives lam = 0.4, so the model's own colours keep 0.6.
        val tot = m.values.sum(); val lam = 0.8 * min(1.0, tot)
        val k = centreCount
        val out = FloatArray(k) { ((1 - lam) * p[it]).toFloat() }
        for ((l, w) in m) { val y = learned[l].y; for (c in 0 until k) out[c] = (out[c] + lam * w / tot * y[c]).toFloat() }
        return out
    }

    /** Centred projection to [dim] dimensions, then an INT8 round-trip. */
    private fun project(v: FloatArray): FloatArray {
        val vn = unit(v)
        val dim = this.dim
        val p = FloatArray(dim)
        for (d in 0 until dim) { var s = 0.0; val off = d * vn.size
            for (i in vn.indices) s += (vn[i].toDouble() - data.mu[i]) * data.p[off + i]
            p[d] = s.toFloat() }
        var u = unit(p)
        var amax = 0.0; for (x in u) amax = max(amax, abs(x.toDouble()))
        val sc = amax / 127.0
        // Scales so the largest component maps to ±127, e.g. amax 0.5 gives sc ≈ 0.003937, then
        // rounds to that grid and scales back.
        val r = FloatArray(u.size) { val q = jsRound(u[it] / sc); ((q * sc)).toFloat() }
        return unit(r)
    }

    private fun unit(v: FloatArray): FloatArray {
        var s = 0.0; for (x in v) s += x.toDouble() * x; val n = sqrt(s)
        return FloatArray(v.size) { (v[it] / n).toFloat() }
    }

    private class Neighbours(val ids: IntArray, val w: DoubleArray)
    private class Entry(val node: Int, val from: Int, val until: Int)

    companion object {
        private val SPACES = Regex("\\s+")
    }
}
