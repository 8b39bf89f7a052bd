package com.ralrazo.colour.neural

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class NeuralColourModel(private val data: NeuralColourData) {

    private class Split(val base: String?, val colours: List<FloatArray>, val mods: List<String>)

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

    // Centre indices sorted by lightness, with their lightness values.
    private val byL by lazy {
        val order = (0 until k).sortedWith { a, b -> java.lang.Double.compare(data.centres[3*a].toDouble(),
            data.centres[3*b].toDouble()) }.toIntArray()
        val ls = DoubleArray(k) { data.centres[3*order[it]].toDouble() }
        order to ls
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
            var w = tok.lowercase(); if (n != null && n < nMem) w = data.word(n).lowercase()
            if (w in data.colourWords || tok.lowercase() in data.colourWords) {
                // If a colour word has no Lab value, it can still count as a modifier or as part
                // of the base.
                val lab = wordColour(tok); if (lab != null) { colours.add(lab); continue } }
            if (w in modIndex || tok.lowercase() in modIndex) { ms.add(if (w in modIndex) w else tok.lowercase()); continue }
            base.add(tok) }
        if (colours.isEmpty() && ms.isEmpty()) return null
        val b = base.joinToString(" ")
        // Without a colour, the remaining words must mention at least one node below nMem.
        if (colours.isEmpty() && mentioned(b).none { it < nMem }) return null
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
        apostropheClassBag(dimA, this, x, apo.word, w, "w", 0)
        apostropheClassBag(dimA, this, x, apo.next, next, "n", dimA)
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

    companion object {
        private val APOS_TOKEN = Regex("[A-Za-z0-9]+(?:['’][A-Za-z]+)*")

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
    }
}
