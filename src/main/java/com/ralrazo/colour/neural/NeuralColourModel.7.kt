package com.ralrazo.colour.neural

import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.math.tanh

class NeuralColourModel(
    private val data: NeuralColourData,
    private val k: Int,
    private val cd: NeuralColourData.ConceptData,
    /** Strength per concept; a concept without an entry counts as 1. */
    private val conceptStrength: HashMap<String, Double>,
    /** Apostrophe classifier’s weight slabs. */
    private val apo: NeuralColourData.Apostrophes,
    /** The event classifier's weight slabs. */
    private val ev6: NeuralColourData.Events,
    /** Normalised title → event group. */
    private val eventName: Map<String, Int>,
    /** Each group's colour, one weight per centre. */
    private val eventColour: List<FloatArray>,
) {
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
            optionsRegions(famOrder, out, n, fam, top, mass, p, c,
                max(a.getValue("MORE_SHARE") * mass[fam[top.element]], a.getValue("MORE_MASS")),
                a.getValue("MIN_DE"))
        } else {
            optionsRegions(famOrder, out, n, fam, top, mass, p, c,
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
            optionsRegions(famOrder, out, n, fam, top, mass, p, c, 0.0, a.getValue("LOOSE_DE"))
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
}
