package com.ralrazo.colour.neural

class NeuralColourModel(private val data: NeuralColourData) {
    private val nodeCount = data.centre.size
    private val dim = data.dim
    private val fanout = data.fanout
    private val evDim = data.descriptors + 1
    private val centreCount = data.mu.size
    private val index: WordIndex = data.intern.index()
    // reused scratch block for the k-NN scan, and a bounded feature cache
    private val knnBlock = ByteArray(minOf(256, nodeCount) * dim)
    private val featCache = HashMap<Int, FloatArray>()
    // joined entry keys → node, built on first use
    private val entryTable: WordIndex by lazy { data.entryKeys.index() }

    // a matched entry: its node and the word range [from, until) it covers
    private class Entry(val node: Int, val from: Int, val until: Int)

    /** Similarity-weighted neighbour set. */
    private class Neighbours(val ids: IntArray, val weights: DoubleArray)

    /** Interpolates neighbourhood [a] toward [targets]: every neighbour keeps weight
     *  (1-s), the targets share weight s in proportion to [tw]. */
    private fun mix(a: Neighbours, targets: IntArray, s: Double, tw: DoubleArray): Neighbours {
        val acc = LinkedHashMap<Int, Double>()
        for (q in a.ids.indices)
            /**
             * Ids that repeat in a, or that also appear in targets, add into one entry.
             */
            if (a.weights[q] > 0) acc[a.ids[q]] = (acc[a.ids[q]] ?: 0.0) + a.weights[q] * (1 - s)
        val tsum = tw.sum()
        /**
         * tw must have a positive sum. E.g. a = {A: 1.0}, s = 0.3, one target B: A gets 0.7 and B
         * gets 0.3.
         */
        for (q in targets.indices) acc[targets[q]] = (acc[targets[q]] ?: 0.0) + s * tw[q] / tsum
        /**
         * Only the fanout heaviest survive, and they are renormalised to sum to 1.
         */
        val top = acc.entries.sortedByDescending { it.value }.take(fanout)
        val tot = top.sumOf { it.value }
        return Neighbours(IntArray(top.size) { top[it].key }, DoubleArray(top.size) { top[it].value / tot })
    }

    /** Soft k-nearest neighbours of a vector. */
    private fun knn(u: FloatArray): Neighbours {
        // streaming top-k by int8 dot product, scanning the nodes in blocks of 256
        val ids = IntArray(fanout)
        val cs = DoubleArray(fanout)
        var size = 0
        val ud = DoubleArray(dim) { u[it].toDouble() }
        val block = knnBlock
        for (i in 0 until nodeCount) {
            val r = i % 256
            // A new block of up to 256 node vectors is loaded into the scratch array whenever i
            // crosses a multiple of 256, so r indexes the node's row within that block.
            if (r == 0) data.xq.copyInto(block, i * dim, minOf(256, nodeCount - i) * dim)
            // name nodes are never k-NN neighbours
            if (data.isName[i] != 0.toByte()) continue
            var c = 0.0; val o = r * dim
            for (d in 0 until dim) c += block[o + d] * ud[d]
            c *= data.xs[i]
            // cs is kept sorted descending, so cs[size - 1] is the weakest kept score; once full,
            // only a strictly better score gets in.
            if (size < fanout || c > cs[size - 1]) {
                var at = if (size < fanout) size else fanout - 1
                // When full, insertion starts at the last slot and overwrites the weakest entry;
                // the loop shifts smaller scores down one place.
                while (at > 0 && cs[at - 1] < c) { if (at < fanout) { cs[at] = cs[at - 1]; ids[at] = ids[at - 1] }; at-- }
                cs[at] = c; ids[at] = i
                if (size < fanout) size++
            }
        }
        // cs[0] is the best score, so every exponent is at most 0 and exp cannot overflow. E.g.
        // scores 2 and 1 with knnTemp 0.5 give weights of about 0.88 and 0.12.
        val e = DoubleArray(size) { kotlin.math.exp((cs[it] - cs[0]) / data.knnTemp) }
        val t = e.sum()
        return Neighbours(ids.copyOf(size), DoubleArray(size) { e[it] / t })
    }

    /** A vector's k-NN neighbours with the title's own words mixed in. */
    private fun neighbourhood(u: FloatArray, title: String): Neighbours {
        var nb = knn(u)
        val (own, tw) = ownWords(title)
        if (own.isNotEmpty()) nb = mix(nb, own, data.lemmaShare, tw)
        return nb
    }

    // ── the network: shared GELU layers, one weight set applied at every hop ──

    private fun dense(l: NeuralColourData.Dense, x: FloatArray): FloatArray {
        val y = FloatArray(l.out)
        // integer dot, one float scale per row
        for (o in 0 until l.out) {
            var acc = 0.0; val r = o * l.inp
            for (i in 0 until l.inp) acc += l.q[r + i].toDouble() * x[i]
            y[o] = (acc * l.s[o] + l.b[o]).toFloat()
        }
        return y
    }

    // node features: dequantised vector ∥ descriptor values, plus a presence flag
    private fun feat(i: Int): FloatArray {
        // Cached arrays are returned as they are, so callers must not modify a returned feature
        // vector.
        featCache[i]?.let { return it }
        // The whole cache is dropped at 4096 entries rather than evicting single entries.
        if (featCache.size >= 4096) featCache.clear()
        val f = FloatArray(dim + evDim)
        val o = i * dim; val s = data.xs[i]
        for (d in 0 until dim) f[d] = (data.xq[o + d].toDouble() * s).toFloat()
        if (data.has[i] != 0.toByte()) {
            var e = data.evPtr[i]
            val end = data.evPtr[i + 1]
            while (e < end) {
                // The descriptor index byte is read unsigned, giving 0..255.
                val fi = dim + (data.evI[e].toInt() and 0xFF)
                // The probability byte maps to 0..1. E.g. 128 adds about 0.502.
                f[fi] = (f[fi] + (data.evP[e].toInt() and 0xFF) / 255.0).toFloat()
                e++
            }
            // This writes at dim + 100, so evDim must be at least 101.
            f[dim + 100] = 1.0f
        }
        featCache[i] = f
        return f
    }

    // stored base neighbourhood of a node, weights normalised to sum 1
    private fun baseNb(i: Int): Neighbours {
        // If a node's stored weights total zero, every weight becomes 0 and the node is skipped
        // wherever only positive weights count.
        var t = 0.0; for (q in 0 until fanout) t += data.nw[i * fanout + q]
        return Neighbours(IntArray(fanout) { data.nbr[i * fanout + it] },
            DoubleArray(fanout) { if (t == 0.0) 0.0 else data.nw[i * fanout + it].toDouble() / t })
    }

    private fun meanFeat(nb: Neighbours): FloatArray {
        val a = FloatArray(dim + evDim)
        for (q in nb.ids.indices) if (nb.weights[q] > 0) {
            val f = feat(nb.ids[q]); for (t in a.indices) a[t] = (a[t] + nb.weights[q] * f[t]).toFloat()
        }
        return a
    }

    private fun add(a: FloatArray, b: FloatArray): FloatArray { for (i in a.indices) a[i] += b[i]; return a }

    private fun hidden1(selfIn: FloatArray, selfAgg: FloatArray): FloatArray =
        gelu(add(dense(data.w1, selfIn), dense(data.u1, selfAgg)))

    private fun answer(selfIn: FloatArray, selfAgg: FloatArray, nb: Neighbours): FloatArray {
        val hs = hidden1(selfIn, selfAgg)
        val m = FloatArray(hs.size)
        for (q in nb.ids.indices) if (nb.weights[q] > 0) {
            // Each neighbour's hidden state comes from its own stored neighbourhood, so an answer
            // depends on two hops.
            val h = hidden1(feat(nb.ids[q]), meanFeat(baseNb(nb.ids[q])))
            for (t in m.indices) m[t] = (m[t] + nb.weights[q] * h[t]).toFloat()
        }
        val z = dense(data.out, gelu(add(dense(data.w2, hs), dense(data.u2, m))))
        var mx = Double.NEGATIVE_INFINITY; for (t in z) mx = maxOf(mx, t.toDouble())
        var sum = 0.0; val ez = FloatArray(z.size)
        for (i in z.indices) { val e = kotlin.math.exp(z[i] - mx); sum += e; ez[i] = e.toFloat() }   // stable softmax
        return FloatArray(ez.size) { (ez[it] / sum).toFloat() }
    }

    private fun nodeAnswer(i: Int): FloatArray { val nb = baseNb(i); return answer(feat(i), meanFeat(nb), nb) }

    /** A node's answer averaged over itself and its synonyms, weighted by synWeight. */
    private fun nodeProbs(node: Int): FloatArray {
        val ms = data.synonyms[node] ?: return nodeAnswer(node)
        val out = FloatArray(centreCount); var tot = 0.0
        for (m in listOf(node) + ms) {
            // getValue throws if the node or one of its synonyms has no synWeight.
            val w = data.synWeight.getValue(m).toDouble(); val p = nodeAnswer(m); tot += w
            for (j in 0 until centreCount) out[j] = (out[j] + w * p[j]).toFloat()
        }
        return FloatArray(centreCount) { (out[it] / tot).toFloat() }
    }

    // ── quantised retrieval & prediction ──

    // lowercased, curly-apostrophe-normalised tokens
    private fun tokens(t: String): List<String> =
        TOKENS.findAll(t.lowercase().replace('’', '\'')).map { it.value }.toList()

    // a word→node result counts only when it is a lemma node
    private fun isLemmaNode(n: Int?) = n != null && n < nodeCount && data.isLemma[n] == 1.toByte()

    private fun lemmaOf(word: String): String {
        var w = word.lowercase().replace('’', '\'')
        // possessive strip
        if (w.endsWith("'s")) w = w.dropLast(2) else if (w.endsWith("'")) w = w.dropLast(1)
        // Suffix rules apply only when the word is neither kept nor already a lemma node.
        if (w in data.keep || isLemmaNode(index[w])) return w     // resolves as itself
        data.forms[w]?.let { return it }            // irregular forms
        // inflectional suffix rules: accepted only when the result is a lemma node
        for ((suf, rep) in data.morphy)
            // The length check leaves at least two characters of stem, so "as" is never reduced by
            // an "s" rule.
            if (w.endsWith(suf) && w.length > suf.length + 1) {
                val b = w.dropLast(suf.length) + rep
                if (isLemmaNode(index[b])) return b
            }
        return w                                    // no rule resolves → itself
    }

    // a plural that is not itself indexed folds to its singular when that singular is a name node
    private fun named(w: String): String {
        if (w.endsWith("s") && !index.contains(w)) {
            val singular = index[w.dropLast(1)]
            if (singular != null && singular < nodeCount && data.isName[singular] != 0.toByte())
                return w.dropLast(1)
        }
        return w
    }

    // word → node: the named lemma first, then the plain lowercase word
    private fun nodeOf(word: String): Int? =
        index[named(lemmaOf(word))] ?: index[word.lowercase()]

    // whitespace-separated, non-empty words
    private fun splitWords(t: String): List<String> = t.trim().split(SPACES).filter { it.isNotEmpty() }

    private fun titleNode(title: String): Int? =
        if (title.trim().contains(SPACES)) null else tokens(title).takeIf { it.size == 1 }?.let(::nodeOf)

    // entry key: lowercase a-z, digits, apostrophes and '&'; possessives dropped
    private fun entryKey(word: String): String {
        val w = buildString { word.lowercase().forEach { c -> val k = if (c == '’') '\'' else c
            if (k in 'a'..'z' || k in '0'..'9' || k == '\'' || k == '&') append(k) } }.let {
            // "s'" drops both characters, so "parents'" becomes "parent".
            when { it.endsWith("'s") || it.endsWith("s'") -> it.dropLast(2); it.endsWith("'") -> it.dropLast(1); else -> it }
        }
        val s = if (w == "saint") "st" else w                   // saint folds to st
        return if (s.endsWith("s") && index[s.dropLast(1)]?.let { it < nodeCount && data.isName[it] != 0.toByte() } == true) s.dropLast(1) else s
    }

    // greedy longest match of consecutive word keys against the entry table
    private fun entries(title: String): List<Entry> {
        val keys = splitWords(title).map(::entryKey)
        // Words whose key is empty are skipped for matching but still fall inside a matched range.
        // E.g. "St - Mary" matches "st mary" over words [0, 3).
        val pos = keys.indices.filter { keys[it].isNotEmpty() }
        val out = ArrayList<Entry>()
        var j = 0
        while (j < pos.size) {
            var hit = false
            // Only multi-word entries are tried, longest first; the first hit is taken.
            for (len in minOf(data.entryMax, pos.size - j) downTo 2) {
                val n = entryTable[pos.subList(j, j + len).joinToString(" ") { keys[it] }]
                if (n != null) {
                    out.add(Entry(n, pos[j], pos[j + len - 1] + 1))
                    j += len
                    hit = true
                    break
                }
            }
            if (!hit) j++
        }
        return out
    }

    companion object {
        private val TOKENS = Regex("[a-z0-9']+")
        private val SPACES = Regex("\\s+")
    }
}
