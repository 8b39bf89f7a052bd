package com.ralrazo.colour.neural

import kotlin.math.atan2
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.pow

class NeuralColourModel(
    dataDir: String,
) {
    private val data = NeuralColourData(dataDir)
    private val dim = data.dim
    private val centreCount = data.centreCount
    private val conceptData = data.loadConcepts()

    private val importance = data.loadImportance()

    /**
     * Copied so toggles never change conceptData, which resetConcepts reads back.
     */
    private val conceptOn: HashMap<String, Boolean> =
        hashMapOf<String, Boolean>().also { it.putAll(conceptData.on) }
    private val conceptStrength: HashMap<String, Double> =
        hashMapOf<String, Double>().also { it.putAll(conceptData.strength) }
    private val poleLabs: Array<FloatArray?> =
        Array(conceptData.poles.size) { conceptData.poles[it].labs }
    private val poleY: Array<FloatArray?> =
        Array(conceptData.poles.size) { conceptData.poles[it].y }

    /** Per colour-pole memo of the wide-reach maps; dropped when a pole is re-coloured or reset. */
    private val wides: HashMap<Int, Pair<List<FloatArray>, FloatArray>> = hashMapOf()

    private val inMemCount = data.inMemCount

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
                f[dim + 0] = if (importance.inMem[n] != 0) 1f else 0f
                f[dim + 1] = importance.peak[n]
                f[dim + 2] = importance.conc[n]
                f[dim + 3] = importance.idf[n] / 10f
                f[dim + 4] = if (data.isName[n] != 0) 1f else 0f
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

}
