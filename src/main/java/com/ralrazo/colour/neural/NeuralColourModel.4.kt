package com.ralrazo.colour.neural

/**
 * The trained colour prediction model.
 */
class NeuralColourModel(private val data: NeuralColourData) {

    /** A span of the title standing for one labelled thing. */
    private class Entry(val node: Int, val from: Int, val until: Int)

    /** Neighbour nodes of a title with their weights. */
    private class Nb(val ids: IntArray, val w: DoubleArray)

    private val nodeCount = data.nodeCount
    private val index = WordIndex(data)
    private val conceptData: NeuralColourData.ConceptData = data.conceptData

    private val labels: Map<Int, Map<Int, Double>> by lazy { conceptData.labels }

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
    private fun conceptTitleMass(title: String, nb: Nb): LinkedHashMap<Int, Double> {
        val mass = linkedMapOf<Int, Double>()
        nb.ids.forEachIndexed { k, id ->
            forMass(id) { pole, value ->
                if (value != 0f) {
                    mass[pole] = (mass[pole] ?: 0.0) +
                        conceptData.indirect * conceptData.spread * nb.w[k] * value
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

}
