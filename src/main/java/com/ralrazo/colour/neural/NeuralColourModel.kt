package com.ralrazo.colour.neural

import kotlin.math.exp
import kotlin.math.pow

class NeuralColourModel(private val data: NeuralColourData) {

    private class Neighbours(val ids: IntArray, val w: DoubleArray)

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
            !(node != null && node < nodeCount && data.isName[node] != 0 && p !in inside)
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
    }
}
