package com.ralrazo.colour.neural

import kotlin.math.exp
import kotlin.math.pow
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tanh

/**
 * The trained colour prediction model.
 */
class NeuralColourModel internal constructor(private val data: NeuralColourData) {

    private class Neighbours(val ids: IntArray, val weights: DoubleArray)

    private class Split(val base: String?, val colours: List<FloatArray>, val mods: List<String>)

    // ---- shapes ----------------------------------------------------------
    private val nodeCount = data.n
    private val dim = data.d
    private val fanout = data.fanout
    private val evDim = 101
    private val centreCount = data.k

    // ---- the vocabulary --------------------------------------------------
    private val index = data.vocabBytes().let { v ->
        val ix = WordIndex(data.vocabSize)
        for (i in 0 until data.vocabSize) {
            // put returns the index previously stored under this hash, or a negative value if
            // none. A repeated word is allowed, but two different words with the same hash fail
            // construction.
            val old = ix.put(WordIndex.hash(v.bytes, v.starts[i], v.starts[i + 1]), i)
            check(old < 0 || v.string(old) == v.string(i)) {
                "word hash collision: ${v.string(old)} / ${v.string(i)}"
            }
        }
        ix
    }

    private var learned: List<Learned> = emptyList()
    private var learnedIndex: Map<Int, Int> = emptyMap()
    private val lemmaNodes by lazy { data.lemmaNode.toIntArray() }
    private val familyCache = HashMap<Int, IntArray>()

    private val knnBlock = ByteArray(KNN_BLOCK * dim)
    private val featCache = HashMap<Int, FloatArray>()

    // entry keys hashed to their nodes; the first entry for a hash is kept
    private val entryTable by lazy {
        val keys = data.entryKeys()
        val nodes = data.entryNodes.toIntArray()
        val table = WordIndex(keys.size)
        for (i in 0 until keys.size) {
            // Later entries whose key hashes the same keep the first entry's node.
            table.putIfAbsent(WordIndex.hash(keys.bytes, keys.starts[i], keys.starts[i + 1]), nodes[i])
        }
        table
    }

    private val conceptData = data.concepts

    // concept node -> (pole -> weight)
    private val labels by lazy {
        val m = HashMap<Int, LinkedHashMap<Int, Double>>()
        for (i in conceptData.node.indices) {
            m.getOrPut(conceptData.node[i]) { LinkedHashMap() }[conceptData.pole[i]] = conceptData.weight[i].toDouble()
        }
        m
    }

    private val importance = data.importance
    private val conceptOn: HashMap<String, Boolean> = HashMap(conceptData.on)
    private val conceptStrength: HashMap<String, Double> = HashMap(conceptData.strength)
    private val poleLabs = Array(conceptData.poles.size) { conceptData.poles[it].labs }
    private val poleY = Array(conceptData.poles.size) { conceptData.poles[it].y }
    private val wides = HashMap<Int, Pair<List<FloatArray>, FloatArray>>()
    private val designedWides = HashMap<Int, FloatArray>()
    private val byL by lazy {
        val c = data.centres
        // Centre indices sorted ascending by their first coordinate (L, as the event colours are
        // compared in Oklab). The pair holds that order and the matching ascending L values.
        val order = (0 until centreCount).sortedBy { c[3 * it] }.toIntArray()
        order to DoubleArray(centreCount) { c[3 * order[it]].toDouble() }
    }

    private val modIndex = data.modifierWords.withIndex().associate { (i, w) -> w to i }
    private val apostrophes = data.apostrophes
    private val inMemCount = data.importance.inMem.size

    private val events = data.events
    private val eventName: Map<String, Int> = events.names.indices.associate { events.names[it] to events.nameGroup[it] }
    private val eventColour: List<FloatArray> = events.hex.map { hex ->
        val lab = hexToOklab(hex)
        val c = data.centres
        // Gaussian weight of each centre against the event colour in Oklab. A distance of zero
        // gives 1, and d2 = 2·h² gives exp(-1) ≈ 0.37.
        val row = FloatArray(centreCount) { ki ->
            val d2 = (c[3 * ki] - lab[0]).pow(2) +
                    (c[3 * ki + 1] - lab[1]).pow(2) +
                    (c[3 * ki + 2] - lab[2]).pow(2)
            exp(-d2 / (2 * events.smoothH * events.smoothH)).toFloat()
        }
        val t = row.sum()
        // Normalised so each event row sums to 1 over the centres.
        FloatArray(centreCount) { row[it] / t }
    }

    // ---- the same values under the names other parts read ---------------
    private val k = centreCount
    private val cd = conceptData
    /** Apostrophe classifier’s weight slabs. */
    private val apo = apostrophes
    /** The event classifier's weight slabs. */
    private val ev6 = events

    fun embedText(title: String): String {
        val fixed = restoreApostrophes(title)
        val t = modifierSplit(fixed)?.base ?: fixed
        // If every word is dropped as a name, the unstripped title is embedded instead.
        return namesOut(t).ifEmpty { t }
    }

    private fun namesOut(title: String): String {
        val inside = protectedWords(title)
        return splitWords(title).filterIndexed { p, w ->
            val node = index[named(w.lowercase().replace('’', '\'').replace(NOT_WORD, "").replace(POSSESSIVE, ""))]
            // A word is dropped only when it is a name node inside the node range and not at a
            // protected position.
            !(node != null && node < nodeCount && data.isName[node].toInt() != 0 && p !in inside)
        }.joinToString(" ")
    }

    fun options(title: String, vector: FloatArray): List<Option> {
        val title = restoreApostrophes(title)
        val sp = modifierSplit(title)
            ?: return probabilities(title, vector).let { options(it, topOf(it), MORE_FAMILIES) }
        val start = if (sp.colours.isNotEmpty()) {
            // Explicit colours start from an all-zero vector, so the title's own probabilities
            // play no part.
            modified(FloatArray(centreCount), Split(null, sp.colours, emptyList()))
        } else {
            probabilities(sp.base ?: title, vector)
        }
        var main = topOf(start)
        // Modifiers apply in title order, each remapping the current top centre. getValue throws
        // for a modifier missing from modifierWords.
        for (w in sp.mods) main = data.modifierMap[modIndex.getValue(w) * centreCount + main]
        return options(
            modified(start, Split(null, emptyList(), sp.mods)),
            main,
            MORE_FAMILIES,
        )
    }

    fun topOf(p: FloatArray): Int {
        var b = 0
        // Ties keep the lowest index. centreCount must be at least 1.
        for (j in 1 until centreCount) if (p[j] > p[b]) b = j
        return b
    }

    fun answer(title: String, vector: FloatArray): FloatArray {
        val title = restoreApostrophes(title)
        val split = modifierSplit(title)
        if (split == null) return probabilities(title, vector)
        val start = if (split.colours.isNotEmpty()) FloatArray(centreCount)
            else probabilities(split.base ?: title, vector)
        return modified(start, split)
    }

    fun probabilities(title: String, vector: FloatArray): FloatArray {
        val u = project(vector)
        val node = titleNode(title)
        val nb: Neighbours?
        val p = if (node != null) {
            nb = null
            nodeProbs(node)
        } else {
            nb = neighbourhood(u, title)
            // The projected vector is padded with evDim zeros, so u may hold at most dim + evDim
            // values.
            val self = FloatArray(dim + evDim).also { u.copyInto(it) }
            entryBlend(answer(self, meanFeat(nb), nb), title)
        }
        // a corrected word's stored colours replace the probabilities
        val key = title.lowercase()
        // Repeated indices in a correction add together. The result replaces p entirely, not
        // blends with it.
        val p3 = index[key]?.let { w ->
            data.corrections[w]?.let { (idx, vals) ->
                FloatArray(centreCount).apply { for (q in idx.indices) this[idx[q]] += vals[q] }
            }
        } ?: p
        // concept labels come from the title's node, or else from its neighbourhood
        val labels = if (node != null) conceptNodeMass(node) else conceptTitleMass(title, nb!!)
        val p2 = conceptBlend(p3, titleGrades(u, labels))
        // event colours, then the personal blend
        return personalBlend(eventBlend(p2, title), node, nb, title)
    }

    /** Learn from the user's own titled events. [titles] maps title -> hex. [forget] maps a word to the
     *  index of the first title that still counts for that word's family. Titles in [certain] skip the
     *  corroboration checks; any other title needs at least two words and must pass [exists].
     *  Returns the learned list, which is also kept by the model. */
    fun learn(titles: Map<String, String>, forget: Map<String, Int> = emptyMap(),
              certain: Set<String> = emptySet(),
              exists: (String) -> Boolean = { learnAcceptAll(it) }): List<Learned> {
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
                m[it] = (m[it] ?: 0.0) + 0.5 * nbs.weights[q] * learned[it].weight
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

    // a matched entry: its node and the word range [from, until) it covers
    private class Entry(val node: Int, val from: Int, val until: Int)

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
    private fun isLemmaNode(n: Int?) = n != null && n < nodeCount && data.isLemma[n] == 1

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
        if (title.trim().contains(SPACES)) null else tokens(title).takeIf { it.size == 1 }?.let { nodeOf(it.single()) }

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

    /**
     * Positions of title words that belong to an entry span, plus the names
     * that directly follow an "st" key.
     */
    private fun protectedWords(title: String): MutableSet<Int> {
        val split = splitWords(title)
        val words = split.map(::entryKey)
        val protectedSet = entries(title)
            .flatMap { (it.from until it.until).toList() }.toMutableSet()
        // An "st" key owns the names after it, up to the first word that is not a name.
        words.forEachIndexed { i, w ->
            if (w == "st") {
                for (j in i + 1 until words.size) {
                    val nid = index.get(words[j]) ?: break
                    // isName covers only learned nodes, so the range check must come first.
                    if (nid >= nodeCount || data.isName[nid].toInt() == 0) break
                    protectedSet += j
                }
            }
        }
        return protectedSet
    }

    /**
     * Blends the prediction with the colours of the title's entries: the
     * entries share [NeuralColourData.entryShare] of the result equally, the
     * rest stays with [p].
     */
    private fun entryBlend(p: FloatArray, title: String): FloatArray {
        val live = entries(title).mapNotNull { data.entryColours[it.node] }
        // Without coloured entries the same array p is returned, not a copy.
        if (live.isEmpty()) return p
        val share = data.entryShare
        return FloatArray(p.size) { i ->
            ((1.0 - share) * p[i]).toFloat()
        }.also { out ->
            live.forEach { (dirs, vals) ->
                for (k in dirs.indices) {
                    // Each coloured entry adds an equal part of the share, e.g. share 0.4 with two
                    // entries gives 0.2 * value each on top of 0.6 * p; directions no entry lists
                    // keep only 0.6 * p.
                    out[dirs[k]] = (out[dirs[k]] + share * vals[k] / live.size).toFloat()
                }
            }
        }
    }

    /** Nodes the title mentions: its coloured entries first, then its own content words outside them. */
    private fun mentioned(title: String): List<Int> {
        val split = splitWords(title)
        val ent = entries(title).filter { data.entryColours.containsKey(it.node) }
        // Words inside a coloured entry are already spoken for.
        val rest = split.filterIndexed { i, _ -> ent.none { i >= it.from && i < it.until } }.joinToString(" ")
        val prot = protectedWords(title).map { entryKey(split[it]) }.toSet()
        val seen = mutableListOf<String>()
        for (t in tokens(rest)) {
            val l = lemmaOf(t)
            // A word is dropped if either its lemma or its surface form is a stop word.
            if (l !in data.stop && t !in data.stop && l !in seen) seen += l
        }
        // Protected names are left to their entry.
        val own = seen.mapNotNull { index.get(named(it)) }
            .filter { !(it < nodeCount && data.isName[it].toInt() != 0 && data.word(it) in prot) }
        // distinct keeps the first occurrence, so entries stay ahead of the title's own words.
        return (ent.map { it.node } + own).distinct()
    }

    /** The mentioned nodes with their synonyms, each group's weights normalised to one. */
    private fun ownWords(title: String): Pair<IntArray, DoubleArray> {
        val own = mutableListOf<Int>()
        val tw = mutableListOf<Double>()
        for (n in mentioned(title)) {
            val group = listOf(n) + (data.synonyms[n] ?: emptyList())
            val ws = group.map { (data.synWeight[it] ?: 1.0f).toDouble() }
            val t = ws.sum()
            group.forEachIndexed { q, m ->
                own += m
                // Weights are scaled within each group, so synonyms weighted 1, 1 and 2 become
                // 0.25, 0.25 and 0.5; a missing weight counts as 1.
                tw += ws[q] / t
            }
        }
        return own.toIntArray() to tw.toDoubleArray()
    }

    /** Runs [f] over the stored (pole, mass) pairs of node [n]; nodes past the learned vocabulary have none. */
    private inline fun forMass(n: Int, f: (Int, Float) -> Unit) {
        if (n >= nodeCount) return
        // massPtr holds nodeCount + 1 offsets; node n owns the pairs from massPtr[n] up to
        // massPtr[n + 1].
        for (e in data.massPtr[n] until data.massPtr[n + 1]) {
            f(data.massPole.get(e), halfToFloat(data.massVal.get(e)))
        }
    }

    /** Labels behind one word: the node's own labels plus a damped share of its stored mass on the other poles. */
    private fun conceptNodeMass(node: Int): LinkedHashMap<Int, Double> {
        val own = labels[node] ?: emptyMap()
        val mass = linkedMapOf<Int, Double>()
        forMass(node) { pole, value ->
            if (value != 0f && pole !in own) mass[pole] = conceptData.indirect * value
        }
        // Own labels are added last, after the indirect poles; poles with an own label were
        // skipped above, so nothing is overwritten.
        own.forEach { (pole, value) -> mass[pole] = value }
        return mass
    }

    /**
     * Labels behind a whole title: damped masses of the neighbours plus the
     * labels of the mentioned words, weighed by the title's word weights.
     */
    private fun conceptTitleMass(title: String, nb: Neighbours): LinkedHashMap<Int, Double> {
        val mass = linkedMapOf<Int, Double>()
        nb.ids.forEachIndexed { k, id ->
            forMass(id) { pole, value ->
                if (value != 0f) {
                    mass[pole] = (mass[pole] ?: 0.0) +
                        conceptData.indirect * conceptData.spread * nb.weights[k] * value
                }
            }
        }
        val weights = wordWeights(title)
        mentioned(title).forEach { node ->
            (labels[node] ?: emptyMap()).forEach { (pole, value) ->
                mass[pole] = (mass[pole] ?: 0.0) + value * (weights[node] ?: 1.0)
            }
        }
        return mass
    }

    /** Raises each title pole to its score on the title vector [u], capped at 1. */
    private fun titleGrades(u: FloatArray, mass: LinkedHashMap<Int, Double>): LinkedHashMap<Int, Double> {
        conceptData.titlePoles.forEach { tp ->
            var dot = 0.0
            u.indices.forEach { j -> dot += u[j].toDouble() * tp.axis[j] }
            // Only positive scores enter: a score at or below the line adds nothing.
            val score = (dot - tp.line) / (tp.top - tp.line)
            // Taking the maximum means a title pole can raise an existing mass but never lower it.
            if (score > 0) mass[tp.pole] = maxOf(mass[tp.pole] ?: 0.0, score.coerceAtMost(1.0))
        }
        return mass
    }

    /**
     * Importance weight of each mentioned in-memory word, scored by the
     * importance model and scaled so the strongest word has weight 1.
     */
    private fun wordWeights(title: String): Map<Int, Double> {
        val ns = mentioned(title).filter { it < inMemCount }
        // With zero or one word there is nothing to rank: an empty title gives an empty map, a
        // single word gets weight 1.
        if (ns.size < 2) return ns.associateWith { 1.0 }
        // per-word features for the importance model
        val feats = Array(ns.size) { i ->
            val n = ns[i]
            FloatArray(dim + 10).also { f ->
                nodeVec(n).copyInto(f)
                f[dim + 0] = if (importance.inMem[n].toInt() != 0) 1f else 0f
                f[dim + 1] = importance.peak[n]
                f[dim + 2] = importance.conc[n]
                f[dim + 3] = importance.idf[n] / 10f
                f[dim + 4] = if (data.isName[n].toInt() != 0) 1f else 0f
                f[dim + 5] = if (data.word(n).lowercase() in data.colourWords) 1f else 0f
                // Position flags: with at least two words, first and last are always different
                // words, and the middle flag covers the rest.
                f[dim + 6] = if (i == 0) 1f else 0f
                f[dim + 7] = if (i == ns.size - 1) 1f else 0f
                f[dim + 8] = if (i in 1 until ns.size - 1) 1f else 0f
                f[dim + 9] = ns.size / 5f
            }
        }
        val scores = DoubleArray(ns.size) { i ->
            val h = gelu(linear(importance.w1, importance.b1, feats[i], importance.b1.size))
            var s = importance.b2.toDouble()
            for (j in h.indices) s += importance.w2[j].toDouble() * h[j]
            s
        }
        // Shifting by the top score keeps exp from overflowing; the top word then gets exp(0) = 1.
        // For scores 2 and 0 the weights are 1 and about 0.135.
        val mx = scores.max()
        val e = DoubleArray(ns.size) { kotlin.math.exp(scores[it] - mx) }
        val emax = e.max()  // scaled so full weight = 1
        return ns.indices.associate { ns[it] to e[it] / emax }
    }

    private fun centre(j: Int) =
        floatArrayOf(data.centres[3 * j], data.centres[3 * j + 1], data.centres[3 * j + 2])

    class PoleState(
        val index: Int,
        val name: String,
        /** Effective colours (possibly user-overridden); null for poles with no colour to read. */
        val colours: List<FloatArray>?,
        /** Whether the colour has been overridden from what the concept set shipped with. */
        val recoloured: Boolean,
    )

    class ConceptState(
        val name: String,
        /** Currently plugged in (toggleable). */
        val on: Boolean,
        val strength: Double,
        val poles: List<PoleState>,
    )

    fun concepts(): List<ConceptState> = conceptData.names.map { c ->
        ConceptState(
            name = c,
            on = conceptOn[c] == true,
            strength = conceptStrength[c] ?: 1.0,
            poles = conceptData.poles.indices
                .filter { conceptData.poles[it].concept == c }
                .map { i ->
                    val labs = poleLabs[i]
                    PoleState(
                        index = i,
                        name = conceptData.poles[i].pole,
                        colours = labs?.let { s -> (0 until s.size / 3).map { s.copyOfRange(3 * it, 3 * it + 3) } },
                        recoloured = labs !== conceptData.poles[i].labs,
                    )
                },
        )
    }

    /** Toggle / re-blend one concept's plug-in without touching anything else. */
    fun setConcept(name: String, on: Boolean? = null, strength: Double? = null) {
        // An unknown name throws before any state changes.
        require(conceptOn.containsKey(name)) { "no concept $name" }
        on?.let { conceptOn[name] = it }
        // Strength is kept within 0 to 1.
        strength?.let { conceptStrength[name] = it.coerceIn(0.0, 1.0) }
    }

    /** Re-colour one pole; null reverts it to the concept set's own colour. */
    fun setPoleColour(index: Int, lab: FloatArray?) {
        val pole = conceptData.poles[index]
        require(pole.labs != null) { "${pole.concept} / ${pole.pole} is not a colour pole" }
        // Reverting stores the shipped array itself, so the identity check in concepts() reads it
        // as not recoloured again; a new colour is copied, so it never shares that identity and
        // later edits by the caller cannot reach it.
        poleLabs[index] = lab?.copyOf() ?: pole.labs
        poleY[index] = lab?.let { colourDist(it) } ?: pole.y
        // The memo for this pole was built from its old colours, so it must be rebuilt on the next
        // read.
        wides.remove(index)
    }

    /** Undo every override: back to what the concept set shipped with. */
    fun resetConcepts() {
        conceptOn.putAll(conceptData.on)
        conceptStrength.putAll(conceptData.strength)
        for (i in conceptData.poles.indices) {
            poleLabs[i] = conceptData.poles[i].labs
            poleY[i] = conceptData.poles[i].y
        }
        wides.clear()
    }

    private fun wideOf(lab: FloatArray): FloatArray {
        val h2 = (2 * conceptData.wideH * conceptData.wideH).toDouble()
        return FloatArray(centreCount) { c ->
            val dl = data.centres[3 * c] - lab[0]
            val da = data.centres[3 * c + 1] - lab[1]
            val db = data.centres[3 * c + 2] - lab[2]
            exp(-(dl * dl + da * da + db * db) / h2).toFloat()
        }
    }

    private fun colourDist(lab: FloatArray): FloatArray {
        val h2 = (2 * data.events.smoothH * data.events.smoothH).toDouble()
        val y = FloatArray(centreCount) { c ->
            val dl = data.centres[3 * c] - lab[0]
            val da = data.centres[3 * c + 1] - lab[1]
            val db = data.centres[3 * c + 2] - lab[2]
            exp(-(dl * dl + da * da + db * db) / h2).toFloat()
        }
        val sum = y.sumOf { it.toDouble() }
        // Gaussian kernel of width smoothH, then scaled so the distribution sums to 1.
        return FloatArray(centreCount) { (y[it] / sum).toFloat() }
    }

    private fun polesWide(pk: Int): Pair<List<FloatArray>, FloatArray> =
        wides.getOrPut(pk) {
            val labs = poleLabs[pk]!!
            val perColour = (0 until labs.size / 3).map { wideOf(labs.copyOfRange(3 * it, 3 * it + 3)) }
            // Second element is the per-centre maximum over all of the pole's colours.
            perColour to FloatArray(centreCount) { c -> perColour.maxOf { it[c] } }
        }

    private fun dot(a: FloatArray, b: FloatArray): Double {
        var s = 0.0
        for (i in a.indices) s += a[i].toDouble() * b[i]
        return s
    }

    /**
     * Concept colour: the wide reach weighted by p and renormalised, blended
     * toward y as the overlap of wd and p falls below the full level.
     */
    private fun ownColour(p: FloatArray, wd: FloatArray, y: FloatArray, yNormalised: Boolean): FloatArray {
        // The 1e-4 floor keeps centres where p is zero from dropping out of the reach entirely.
        val x = FloatArray(centreCount) { c -> (wd[c] * (p[c] + 1e-4)).toFloat() }
        var sum = 0.0
        for (c in 0 until centreCount) sum += x[c]
        for (c in 0 until centreCount) x[c] = (x[c] / sum).toFloat()

        // Own share falls linearly with overlap and stops at zero: an overlap of half ownFull
        // blends y in at 0.5, and at or above ownFull y is not used.
        val own = max(0.0, 1.0 - dot(wd, p) / conceptData.ownFull)
        if (own > 0) {
            var ys = 1.0
            // Unnormalised y is divided by its own sum so the blend still sums to 1.
            if (!yNormalised) { ys = 0.0; for (v in y) ys += v }
            for (c in 0 until centreCount) x[c] = ((1 - own) * x[c] + own * y[c] / ys).toFloat()
        }
        return x
    }

    /**
     * Weight of each centre sharing the hue of p's strongest centre; when that
     * centre is near grey, the other near-grey centres are selected instead.
     */
    private fun sameHue(p: FloatArray): FloatArray {
        var i = 0
        // Ties keep the lowest index.
        for (j in 1 until centreCount) if (p[j] > p[i]) i = j
        val ta = data.centres[3 * i + 1]; val tb = data.centres[3 * i + 2]
        // Near-grey test on the top centre uses chroma 0.03, but the grey selection below accepts
        // up to 0.05.
        val grey = hypot(ta.toDouble(), tb.toDouble()) < 0.03
        val th = atan2(tb.toDouble(), ta.toDouble())
        return FloatArray(centreCount) { c ->
            val a = data.centres[3 * c + 1]; val b = data.centres[3 * c + 2]
            val ch = hypot(a.toDouble(), b.toDouble())
            if (grey) { if (ch < 0.05) 1f else 0f }
            else {
                val d = Companion.wrap(atan2(b.toDouble(), a.toDouble()) - th)
                // Weight falls off as a Gaussian in hue difference with width hueKeep; centres
                // with chroma below 0.03 have no usable hue and get 0.
                if (ch >= 0.03) exp(-(d / conceptData.hueKeep).pow(2)).toFloat() else 0f
            }
        }
    }

    // Shifts every centre by the poles' lightness, chroma and hue moves, then hands each
    // centre's mass to the original centre nearest its moved position.
    private fun transform(p: FloatArray, moves: List<Pair<Int, Double>>): FloatArray {
        if (moves.isEmpty()) return p
        var dl = 0.0; var lc = 0.0
        for ((pk, lam) in moves) { dl += lam * cd.poles[pk].transform!!.dL.toDouble()
            // Summing lam·ln(c) and then exponentiating multiplies the chroma scales as powers: c
            // = 4 at lam 0.5 scales chroma by 2.
            lc += lam * ln(cd.poles[pk].transform!!.c.toDouble()) }
        val sc = exp(lc).toFloat()
        val c = data.centres
        val moved = FloatArray(3 * k)
        for (j in 0 until k) {
            // Lightness moves additively and is clamped to [0, 1]; a and b are scaled first, then
            // rotated by each pole in order.
            moved[3*j] = min(1f, max(0f, (c[3*j] + dl).toFloat()))
            var a = (c[3*j+1] * sc); var b = (c[3*j+2] * sc)
            for ((pk, lam) in moves) {
                val t = cd.poles[pk].transform!!
                if (t.hue != null) {
                    var hh = atan2(b.toDouble(), a.toDouble())
                    // pyRemainder lands in [0, 2π), so d is the signed shortest turn in [-π, π).
                    // For example, a hue of 350° toward a target of 10° gives +20°, not -340°.
                    val d = pyRemainder(t.hue * PI / 180 - hh + PI, 2 * PI) - PI
                    // Each pole may rotate the hue by at most turn·lam degrees. With turn 30 and
                    // lam 0.5, the 20° turn above is capped at 15°.
                    val lim = t.turn * lam * PI / 180
                    hh += max(-lim, min(lim, d))
                    val ch = hypot(a.toDouble(), b.toDouble())
                    a = (ch * cos(hh)).toFloat(); b = (ch * sin(hh)).toFloat()
                }
            }
            moved[3*j+1] = a; moved[3*j+2] = b
        }
        val out = FloatArray(k)
        /**
         * Every centre's mass goes to exactly one output centre, so the total mass of p is
         * preserved.
         */
        for (j in 0 until k) out[nearestCentre(moved, j)] += p[j]
        return out
    }

    // Binary search on lightness, then widen both ways until the lightness gap alone
    // exceeds the best squared distance found so far.
    private fun nearestCentre(lab: FloatArray, j: Int): Int {
        val c = data.centres; val (order, ls) = byL
        val l = lab[3*j].toDouble(); val a = lab[3*j+1].toDouble(); val b = lab[3*j+2].toDouble()
        var lo = 0; var hi = k
        // lo becomes the first sorted position whose lightness is at least l.
        while (lo < hi) { val m = (lo + hi) ushr 1; if (ls[m] < l) lo = m + 1 else hi = m }
        var best = -1; var bv = Double.POSITIVE_INFINITY
        fun offer(q: Int) {
            val i = order[q]; val dL = ls[q] - l; val da = a - c[3*i+1]; val db = b - c[3*i+2]
            val dd = dL*dL + da*da + db*db; if (dd < bv) { bv = dd; best = i } }
        var up = lo; var dn = lo - 1
        while (up < k || dn >= 0) {
            val gu = if (up < k) ls[up] - l else Double.POSITIVE_INFINITY
            val gd = if (dn >= 0) l - ls[dn] else Double.POSITIVE_INFINITY
            // Once the squared lightness gap alone exceeds the best distance, no farther centre on
            // that side can be closer. On an exact tie, the first centre offered wins.
            if (gu <= gd) { if (gu*gu > bv) break; offer(up++) } else { if (gd*gd > bv) break; offer(dn--) } }
        // This is -1 only when there are no centres.
        return best
    }
    private fun modifierSplit(title: String): Split? {
        val toks = splitWords(title); if (modIndex.isEmpty() || toks.size < 2) return null
        if (toks.joinToString(" ").lowercase() in eventName) return null
        val base = mutableListOf<String>(); val colours = mutableListOf<FloatArray>(); val ms = mutableListOf<String>()
        for (tok in toks) {
            val n = nodeOf(tok)
            var w = tok.lowercase(); if (n != null && n < inMemCount) w = data.word(n).lowercase()
            if (w in data.colourWords || tok.lowercase() in data.colourWords) {
                // If a colour word has no Lab value, it can still count as a modifier or as part
                // of the base.
                val lab = wordColour(tok); if (lab != null) { colours.add(lab); continue } }
            if (w in modIndex || tok.lowercase() in modIndex) { ms.add(if (w in modIndex) w else tok.lowercase()); continue }
            base.add(tok) }
        if (colours.isEmpty() && ms.isEmpty()) return null
        val b = base.joinToString(" ")
        // Without a colour, the remaining words must mention at least one node below nMem.
        if (colours.isEmpty() && mentioned(b).none { it < inMemCount }) return null
        return Split(if (colours.isEmpty()) b else null, colours, ms) }
    private fun wordColour(tok: String): FloatArray? { val n = nodeOf(tok); return if (n != null) data.colourLab[n] else null }
    private fun modified(start: FloatArray, split: Split): FloatArray {
        var p = start
        if (split.colours.isNotEmpty()) {
            var lab = split.colours.last()
            for (c in split.colours.dropLast(1).reversed())
                // Colours are folded from the last back to the first, so [A, B, C] gives 0.4A +
                // 0.24B + 0.36C.
                lab = FloatArray(3) { i -> 0.6f * lab[i] + 0.4f * c[i] }
            p = colourDist(lab) }
        for (w in split.mods) { val op = modIndex.getValue(w); val out = FloatArray(k)
            // Modifiers apply in title order, and each one reroutes every centre's mass through
            // its row of modifierMap.
            for (j in 0 until k) out[data.modifierMap[op*k + j]] += p[j]; p = out }
        return p }

    fun restoreApostrophes(title: String): String {
        val spans = APOS_TOKEN.findAll(title).toList()
        val cand = spans.indices.filter { i -> val t = spans[i].value; val s = t.lowercase()
            s.endsWith("s") && '\'' !in t && '’' !in t && t.length > 2 }
        if (cand.isEmpty()) return title
        var out = title
        // Rightmost tokens first, so earlier ranges stay valid while the text grows.
        for (i in cand.sortedByDescending { spans[it].range.first }) {
            val t = spans[i].value
            // The last token is paired with the marker "<end>".
            val next = if (i + 1 < spans.size) spans[i+1].value.lowercase().replace("'", "").replace("’", "") else "<end>"
            val cls = apostropheClass(t.lowercase(), next)
            if (cls != 0) { val r = spans[i].range
                // Class 1 turns the final "s" into "'s", class 2 appends "'" after it, and class 0
                // leaves the token unchanged.
                out = out.substring(0, r.first) + (if (cls == 1) t.dropLast(1) + "'s" else t + "'") + out.substring(r.last + 1) } }
        return out }
    private fun apostropheClass(w: String, next: String): Int {
        val dimA = apo.word.size / apo.buckets
        // The layout is two hashed bags of dimA slots each, followed by two flags.
        val x = FloatArray(2 * dimA + 2)
        apostropheClassBag(dimA, x, apo.word, w, "w", 0)
        apostropheClassBag(dimA, x, apo.next, next, "n", dimA)
        val stem = w.dropLast(1)
        x[2 * dimA]     = if (w in apo.names) 1f else 0f
        x[2 * dimA + 1] = if (isWord(stem) && stem !in apo.names) 1f else 0f
        val hid = gelu(linear(apo.w1, apo.b1, x, apo.b1.size))
        val z = linear(apo.w2, apo.b2, hid, apo.b2.size)
        // Ties go to the lowest class.
        var best = 0; for (i in z.indices) if (z[i] > z[best]) best = i
        return best }
    private fun isWord(w: String): Boolean = w in apo.extraWords || (' ' !in w && index.get(w) != null)
    // One node's vector, dequantised from its byte row and the node's scale.
    private fun nodeVec(node: Int): FloatArray {
        val row = ByteArray(dim); data.xq.copyInto(row, node * dim, dim)
        return FloatArray(dim) { (row[it].toDouble() * data.xs[node]).toFloat() }
    }
    // GELU in place: 0.5 x (1 + erf(x / sqrt(2))).
    private fun gelu(h: FloatArray): FloatArray { for (i in h.indices)
        h[i] = (0.5 * h[i] * (1 + erf(h[i] / sqrt(2.0)))).toFloat(); return h }
    private fun linear(w: FloatArray, b: FloatArray?, x: FloatArray, out: Int): FloatArray {
        val inp = x.size; val r = FloatArray(out)
        for (i in 0 until out) { var a = if (b != null) b[i].toDouble() else 0.0; val o = i*inp
            // Weights are row-major, out × inp, and are accumulated in double.
            for (k in 0 until inp) a += w[o + k].toDouble() * x[k]; r[i] = a.toFloat() }
        return r }

    /** The event group a title belongs to, or null when the classifier is not confident enough. */
    fun event(title: String): String? {
        val words = WORD.findAll(title.lowercase()
            .replace("'", "").replace("\u2019", ""))
            .map { it.value }.toList().ifEmpty { listOf("<empty>") }
        val b = ev6.attW.size
        // Each word is the mean of its hashed pieces: the whole "<word>" and its
        // 3- to 5-character substrings, each row dequantised by its scale.
        val ws = words.map { w ->
            val tok = "<$w>"
            // Example: "ab" becomes "<ab>", giving pieces "<ab>", "<ab", "ab>" and "<ab>" again,
            // so 4 pieces in the mean.
            val pieces = listOf(tok) + (3..5).flatMap { l ->
                (0..tok.length - l).map { tok.substring(it, it + l) } }
            val acc = DoubleArray(b)
            val row = ByteArray(b)
            for (p in pieces) {
                // The 15-bit mask picks one of 32768 piece rows, each b bytes wide.
                val i = (crc32(p.encodeToByteArray()) and 0x7FFFL).toInt()
                ev6.piecesQ.copyInto(row, i * b, b)
                for (q in 0 until b) acc[q] += row[q] * ev6.piecesS[i]
            }
            FloatArray(b) { (acc[it] / pieces.size).toFloat() }
        }
        // Attention: tanh scores, softmax over positions, weighted mean.
        val es = ws.map { v ->
            var a = ev6.attB.toDouble()
            for (q in v.indices) a += ev6.attW[q] * tanh(v[q].toDouble())
            a
        }
        // Subtracting the largest score before exp keeps it from overflowing and leaves the
        // softmax unchanged.
        val m = es.max()
        val ex = es.map { exp(it - m) }
        val s = ex.sum()
        val pooled = FloatArray(b)
        ws.forEachIndexed { p, v ->
            for (q in 0 until b) pooled[q] = (pooled[q] + ex[p] / s * v[q]).toFloat()
        }
        // One linear layer, then the softmax probability of the top class.
        val logits = linear(ev6.outW, ev6.outB, pooled, ev6.outB.size)
        var top = 0
        for (i in logits.indices) if (logits[i] > logits[top]) top = i
        val lm = logits[top].toDouble()
        // Top-class probability is 1 over the sum of exp(logit − top). Example: logits 2 and 0
        // give 1/(1+e^−2) ≈ 0.88.
        val prob = 1.0 / logits.sumOf { exp(it - lm) }
        // A top class with no group id, or a probability under the threshold, gives null.
        return if (top < ev6.gids.size && prob >= ev6.threshold) ev6.gids[top] else null
    }

    /** Blends [p] towards the colour of the event group that [title] names or is classified into. */
    private fun eventBlend(p: FloatArray, title: String): FloatArray {
        // Case and runs of whitespace are ignored, so "  Team  Lunch " looks up "team lunch". The
        // classifier runs only when this exact name is unknown.
        val name = title.lowercase().trim().split(SPACES)
            .filter { it.isNotEmpty() }.joinToString(" ")
        val g = eventName[name]
            ?: event(title)?.let { ev6.groups.indexOf(it) }?.takeIf { it >= 0 }
            ?: return p
        val y = eventColour[g]
        val s = ev6.share
        // A share of 0 keeps p unchanged, and a share of 1 gives the group colour outright.
        return FloatArray(k) { ((1 - s) * p[it] + s * y[it]).toFloat() }
    }

    fun options(p: FloatArray, main: Int? = null, more: Boolean = false): List<Option> {
        val a = data.alt
        val n = if (more) a.getValue("MORE_N").toInt() else a.getValue("N_ALTS").toInt()
        val least = a.getValue("MIN_ALTS").toInt()
        // The family byte is read as unsigned, 0 to 255.
        val fam = IntArray(k) { data.family[it].toInt() and 0xff }
        val nf = fam.max() + 1
        // Main option: the most likely centre unless one is given.
        val top = Ref.IntRef()
        // Strict > sends ties to the lowest index.
        for (j in 1 until k) {
            if (p[j] > p[top.element]) top.element = j
        }
        // A given main option overrides the most likely centre.
        if (main != null) top.element = main
        val mass = DoubleArray(nf)
        for (j in 0 until k) mass[fam[j]] += p[j].toDouble()
        val c = data.centres
        // The main option is always the first entry.
        val out = mutableListOf(O(top.element, Option.Kind.Main))
        val famOrder = mass.indices.sortedByDescending { mass[it] }
        val l0 = optionsLOf(c, top.element)
        val c0 = optionsCOf(c, top.element)
        val h0 = optionsHOf(c, top.element)
        val greyC = a.getValue("GREY_C")
        val shadeDl = a.getValue("SHADE_DL")
        val shadeDc = a.getValue("SHADE_DC")
        if (more) {
            optionsRegions(famOrder, out, n, fam, top.element, mass, p, c,
                max(a.getValue("MORE_SHARE") * mass[fam[top.element]], a.getValue("MORE_MASS")),
                a.getValue("MIN_DE"))
        } else {
            optionsRegions(famOrder, out, n, fam, top.element, mass, p, c,
                max(a.getValue("MIN_SHARE") * mass[fam[top.element]], a.getValue("MIN_MASS")),
                a.getValue("MIN_DE"))
        }
        optionsShades(out, l0, shadeDl, c, c0, shadeDc, greyC, h0, a, p,
            a.getValue("MIN_DE"), a.getValue("MAX_DL"), n)
        // Too few options: loosen the shade bounds, then take any region.
        if (out.size <= least) {
            optionsShades(out, l0, shadeDl, c, c0, shadeDc, greyC, h0, a, p,
                a.getValue("LOOSE_DE"), a.getValue("LOOSE_DL"), least)
        }
        if (out.size <= least) {
            optionsRegions(famOrder, out, n, fam, top.element, mass, p, c, 0.0, a.getValue("LOOSE_DE"))
            // This trims the list to the main option plus `least` alternatives.
            while (out.size > least + 1) out.removeAt(out.lastIndex)
        }
        // hexOklab holds three values per centre.
        return out.map { o -> Option(o.i, o.kind, data.hexOklab.copyOfRange(3 * o.i, 3 * o.i + 3)) }
    }

    private fun learnAcceptAll(it: String): Boolean = true

    /** Whether two colours lie within 0.12 of each other, lightness weighted by half. */
    private fun learnNear(a: DoubleArray, b: DoubleArray): Boolean =
        sqrt((0.5 * (a[0] - b[0])).pow(2) + (a[1] - b[1]).pow(2) + (a[2] - b[2]).pow(2)) <= 0.12

    private fun tokenText(it: MatchResult) = it.value
    private fun entryKey(keys: List<String>, it: Int) = keys[it]

    /** Strength of the pole's concept (1 when unset), scaled by [x] capped at 1. */
    private fun conceptBlendLamOf(pk: Int, x: Double): Double {
        val s = conceptStrength[cd.poles[pk].concept] ?: 1.0
        return min(1.0, x) * s
    }

    /** Offers centre order[q] as the nearest one; ties go to the lowest index. */
    private fun nearestCentreOffer(order:IntArray,ls:DoubleArray,l:Double,c:FloatArray,a:Double,b:Double,bv:Ref.DoubleRef,best:Ref.IntRef,q:Int){val i=order[q];val d=(ls[q]-l).let{it*it}+(c[3*i+1]-a).let{it*it}+(c[3*i+2]-b).let{it*it};if(d<bv.element||(d==bv.element&&i<best.element)){bv.element=d;best.element=i}}
    /** Mean of the salted, hashed piece rows of [w], written into [x] from [o]. */
    private fun apostropheClassBag(b: Int, x: FloatArray, t: FloatArray, w: String, s: String, o: Int) {
        val tok = "<$w>"
        val sub = listOf(tok) + (3..5).flatMap { l -> (0..tok.length - l).map { tok.substring(it, it + l) } }
        val f = DoubleArray(b)
        sub.forEach { p ->
            val i = (crc32((s + p).encodeToByteArray()) % apo.buckets).toInt()
            for (k2 in 0 until b) f[k2] += t[i * b + k2]
        }
        for (k2 in 0 until b) x[o + k2] = (f[k2] / sub.size).toFloat()
    }

    /** Shade tests against the origin centre: same lightness band, lighter, darker, duller, more vivid. */
    private fun shadesSteady(l0:Double,shadeDl:Double,c:FloatArray,j:Int)=abs(optionsLOf(c,j)-l0)<shadeDl
    /**
     * The steady band is strict (<), so these inclusive ranges begin exactly where it ends.
     */
    private fun shadesLighter(l0:Double,shadeDl:Double,maxDl:Double,c:FloatArray,j:Int)=
        optionsLOf(c,j)in(l0+shadeDl)..(l0+maxDl)
    private fun shadesDarker(l0:Double,shadeDl:Double,maxDl:Double,c:FloatArray,j:Int)=
        optionsLOf(c,j)in(l0-maxDl)..(l0-shadeDl)
    private fun shadesDuller(c0:Double,shadeDc:Double,l0:Double,shadeDl:Double,c:FloatArray,j:Int)
        =shadesSteady(l0,shadeDl,c,j)&&optionsCOf(c,j)<=c0-shadeDc
    private fun shadesVivider(c0:Double,shadeDc:Double,l0:Double,shadeDl:Double,c:FloatArray,j:Int)
        =shadesSteady(l0,shadeDl,c,j)&&optionsCOf(c,j)>=c0+shadeDc

    /** Euclidean distance between centres i and j. */
    private fun optionDist(c:FloatArray,i:Int,j:Int):Double
        =hypot(hypot((c[3*i]-c[3*j]).toDouble(),(c[3*i+1]-c[3*j+1]).toDouble()),(c[3*i+2]-c[3*j+2]).toDouble())

    /** One picked option: colour index [i], its [kind], and the shade name for shade options. */
    private class O(val i: Int, val kind: Option.Kind, val shade: String? = null)

    /** Simple ΔE between colours i and j of the flat Oklab array [c]. */
    private fun optionsDist(c: FloatArray, i: Int, j: Int): Double {
        var s = 0.0
        for (d in 0 until 3) {
            val x = (c[3 * i + d] - c[3 * j + d]).toDouble()
            s += x * x
        }
        return sqrt(s)
    }

    /** True when colour [i] is at least [de] away from every option picked so far. */
    private fun optionsFar(out: List<O>, c: FloatArray, i: Int, de: Double): Boolean =
        out.all { optionsDist(c, i, it.i) >= de }

    /** Indices ordered by descending probability. */
    private fun optionsByP(p: FloatArray, idx: List<Int>): List<Int> = idx.sortedByDescending { p[it] }

    /** Adds the best far-enough colour of each family not yet represented, while there is room. */
    private fun optionsRegions(
        famOrder: List<Int>, out: MutableList<O>, n: Int, fam: IntArray, top: Int, mass: DoubleArray,
        p: FloatArray, c: FloatArray, floor: Double, de: Double,
    ) {
        for (f in famOrder) {
            // The size check runs before an option is added, so out can end up holding n + 1
            // entries.
            if (out.size > n) return
            if (f == fam[top] || mass[f] < floor) continue
            // The first entry is not counted when checking whether family f is already
            // represented.
            if (out.drop(1).any { fam[it.i] == f }) continue
            val idx = (0 until k).filter { fam[it] == f }
            // Only the 20 most probable members are tried, and a family adds nothing if none of
            // them is at least de from every option already picked.
            optionsByP(p, idx).take(20).firstOrNull { optionsFar(out, c, it, de) }
                ?.let { out += O(it, Option.Kind.Region) }
        }
    }

    private fun optionsLOf(c: FloatArray, j: Int): Double = c[3 * j].toDouble()

    private fun optionsCOf(c: FloatArray, j: Int): Double = hypot(c[3 * j + 1].toDouble(), c[3 * j + 2].toDouble())

    private fun optionsHOf(c: FloatArray, j: Int): Double = atan2(c[3 * j + 2].toDouble(), c[3 * j + 1].toDouble())

    /** Same colour family: close hue and enough chroma for chromatic colours, low chroma for greys. */
    private fun optionsSame(c0: Double, greyC: Double, h0: Double, a: Map<String, Double>, c: FloatArray, j: Int): Boolean =
        if (c0 >= greyC) {
            // The hue difference is wrapped so hues either side of the ±π seam count as close: 3.1
            // and -3.1 differ by about 0.08, not 6.2. getValue throws if "HUE_KEEP" is absent.
            abs(wrap(optionsHOf(c, j) - h0)) <= a.getValue("HUE_KEEP") &&
                optionsCOf(c, j) >= max(greyC * 0.75, 0.5 * c0)
        } else {
            // The grey band reaches 1.25 × greyC, overlapping the 0.75 × greyC chroma floor used
            // for chromatic anchors.
            optionsCOf(c, j) < greyC * 1.25
        }

    /** Adds one far-enough option per shade direction not yet represented, while there is room. */
    private fun optionsShades(
        out: MutableList<O>, l0: Double, shadeDl: Double, c: FloatArray, c0: Double, shadeDc: Double,
        greyC: Double, h0: Double, a: Map<String, Double>, p: FloatArray, de: Double, maxDl: Double, until: Int,
    ) {
        val kinds = listOf<Pair<String, (Int) -> Boolean>>(
            "lighter" to { j -> optionsLOf(c, j) - l0 >= shadeDl && optionsLOf(c, j) - l0 <= maxDl },
            "darker" to { j -> l0 - optionsLOf(c, j) >= shadeDl && l0 - optionsLOf(c, j) <= maxDl },
            "softer" to { j -> c0 - optionsCOf(c, j) >= shadeDc && abs(optionsLOf(c, j) - l0) <= shadeDl },
            "more vivid" to { j -> optionsCOf(c, j) - c0 >= shadeDc && abs(optionsLOf(c, j) - l0) <= shadeDl },
        )
        for ((name, ok) in kinds) {
            // As in optionsRegions, out may reach until + 1 entries.
            if (out.size > until) return
            // Each shade name is represented at most once.
            if (out.any { it.shade == name }) continue
            val idx = (0 until k).filter { optionsSame(c0, greyC, h0, a, c, it) && ok(it) }
            optionsByP(p, idx).take(40).firstOrNull { optionsFar(out, c, it, de) }
                ?.let { out += O(it, Option.Kind.Shade, name) }
        }
    }


    class Learned(
        val node: Int, val word: String, val y: FloatArray, val colour: FloatArray,
        val weight: Double, val sources: List<String>,
    ) {
        /**
         * Counts every source, including duplicates.
         */
        val titles: Int
            get() = sources.size
    }

    data class Option(val anchor: Int, val kind: Kind, val oklab: FloatArray) {
        enum class Kind { Main, Region, Shade }
    }

    companion object {
        private const val PERSON_SHARE = 0.75
        private const val WORD_SHARE = 0.35
        private const val WORD_MIN = 2
        private const val AGREE_DE = 0.12
        private const val L_WEIGHT = 0.5
        private const val PERSONAL_STRENGTH = 0.8
        private val APOS_TOKEN = Regex("[A-Za-z0-9\u2019']+")
        private val TOKENS = Regex("[a-z]+(?:'[a-z]+)?'?")
        private val WORD = Regex("[a-z0-9]+")
        private val SPACES = Regex("\\s+")
        private val NOT_WORD = Regex("[^a-z']")
        private val POSSESSIVE = Regex("'s?$")
        private const val SQRT2 = 1.4142135623730951
        const val MORE_FAMILIES = true
        private const val KNN_BLOCK = 256
        private const val FEAT_CACHE_MAX = 4096

        // CRC-32 lookup table (reflected polynomial 0xEDB88320)
        private val CRC_TABLE = IntArray(256) { i ->
            var c = i
            repeat(8) {
                // Standard table-driven CRC-32 step: shift right, then xor the polynomial when the
                // dropped bit was 1.
                c = if ((c and 1) != 0) (c ushr 1) xor 0xEDB88320.toInt() else c ushr 1
            }
            c
        }

        // Abramowitz-Stegun 7.1.26 approximation of erf, absolute error at most 1.5e-7.
        fun erf(x: Double): Double {
            // erf is odd, so the fit is applied to |x| and the sign is restored afterwards.
            val s = if (x < 0) -1.0 else 1.0; val ax = abs(x)
            val t = 1.0 / (1.0 + 0.3275911 * ax)
            val y = 1.0 - (((((1.061405429 * t - 1.453152027) * t) + 1.421413741) * t - 0.284496736) * t
                + 0.254829592) * t * exp(-ax * ax)
            return s * y
        }

        // Python's float %: the result takes the sign of the divisor.
        fun pyRemainder(lhs: Double, rhs: Double): Double {
            return lhs - rhs * floor(lhs / rhs) }

        private fun halfToFloat(h: Int): Float {
            val s = (h.ushr(15)) and 0x1
            val e = (h.ushr(10)) and 0x1F
            val m = h and 0x3FF
            val v = when {
                // Subnormal halves have no implicit leading 1. A zero exponent and zero mantissa
                // give 0, which turns into -0.0f when the sign bit is set.
                e == 0 -> m / 1024f * 6.1035156e-05f
                e == 31 -> if (m != 0) Float.NaN else Float.POSITIVE_INFINITY
                else -> Float.fromBits(((e - 15 + 127).shl(23)) or (m.shl(13)))
            }
            return if (s == 1) -v else v
        }

        private fun crc32(b: ByteArray): Long {
            var c = -1
            // ushr keeps the shift logical, so the sign bit does not smear into the high bits.
            for (x in b) c = CRC_TABLE[(c xor (x.toInt() and 0xFF)) and 0xFF] xor (c.ushr(8))
            // Masking returns the checksum as an unsigned 32-bit value.
            return ((c.inv()).toLong()) and 0xFFFFFFFFL
        }

        /** Wrap an angle into [-π, π). */
        private fun wrap(d: Double): Double =
            ((d + Math.PI) % (2 * Math.PI) + 2 * Math.PI) % (2 * Math.PI) - Math.PI

        /**
         * Halves always round up: jsRound(-2.5) is -2.0.
         */
        private fun jsRound(x: Double): Double = floor(x + 0.5)

        fun hexToOklab(hex: String): DoubleArray {
            // Expects "#rrggbb". A shorter string throws StringIndexOutOfBoundsException and
            // non-hex digits throw NumberFormatException.
            val r = DoubleArray(3) { Integer.parseInt(hex.substring(1 + 2 * it, 3 + 2 * it), 16) / 255.0 }.map {
                if (it <= 0.04045) it / 12.92 else Math.pow((it + 0.055) / 1.055, 2.4)
            }
            val l = Math.cbrt(0.4122214708 * r[0] + 0.5363325363 * r[1] + 0.0514459929 * r[2])
            val m = Math.cbrt(0.2119034982 * r[0] + 0.6806995451 * r[1] + 0.1073969566 * r[2])
            val s = Math.cbrt(0.0883024619 * r[0] + 0.2817188376 * r[1] + 0.6299787005 * r[2])
            return doubleArrayOf(
                0.2104542553 * l + 0.793617785 * m - 0.0040720468 * s,
                1.9779984951 * l - 2.428592205 * m + 0.4505937099 * s,
                0.0259040371 * l + 0.7827717662 * m - 0.808675766 * s,
            )
        }

        fun oklabToRgb(lab: FloatArray): IntArray {
            val (L, a, b) = doubleArrayOf(lab[0].toDouble(), lab[1].toDouble(), lab[2].toDouble())
            // pow with exponent 3.0 keeps the sign of a negative base, so out-of-gamut inputs do
            // not become NaN here.
            val l = (L + 0.3963377774 * a + 0.2158037573 * b).pow(3.0)
            val m = (L - 0.1055613458 * a - 0.0638541728 * b).pow(3.0)
            val s = (L - 0.0894841775 * a - 1.291485548 * b).pow(3.0)
            val rgb = doubleArrayOf(
                4.0767416621 * l - 3.3077115913 * m + 0.2309699292 * s,
                -1.2684380046 * l + 2.6097574011 * m - 0.3413193965 * s,
                -0.0041960863 * l - 0.7034186147 * m + 1.707614701 * s,
            )
            return IntArray(3) { i ->
                val c = min(1.0, max(0.0, rgb[i]))
                jsRound((if (c <= 0.0031308) 12.92 * c else 1.055 * c.pow(1.0 / 2.4) - 0.055) * 255).toInt()
            }
        }
    }
}
