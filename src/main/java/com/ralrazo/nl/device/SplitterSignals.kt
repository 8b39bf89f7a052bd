package com.ralrazo.nl.device

import kotlin.math.min

/** Per-slot signals from the slot segmenter: for each new label, the
 *  minimum token probability, the minimum top1-top2 gap and the maximum
 *  entropy across the steps of its segment. */
fun splitterSignals(
    gen: SplitterGeneration,
    seqIdx: Int,
    decode: (List<Int>) -> String
): LinkedHashMap<String, SlotSignals> {
    val out = LinkedHashMap<String, SlotSignals>()
    val beam = gen.beams[seqIdx]
    val nonClose = gen.paddedLength
    val toks = ArrayList<Int>()
    // Per step: token probability, top1-top2 gap, entropy.
    val sig = ArrayList<DoubleArray>()
    for (i in 0 until nonClose) {
        // The beam may be shorter than paddedLength; the loop then stops early and an unclosed
        // trailing segment is dropped.
        if (i >= beam.tokens.size) break
        val tok = beam.tokens[i]
        val s = beam.steps[i]
        // Unlike splitterConfidence, the step that closes a segment is counted here, because its
        // signals are added before the "||" check.
        sig.add(doubleArrayOf(kotlin.math.exp(s.tokenLogProb.toDouble()), s.top1 - s.top2, s.entropy))
        toks.add(tok)
        val txt = decode(toks)
        if (txt.contains("||") || i == nonClose - 1) {
            val name = txt.split("||")[0].substringBefore(":").trim()
            // The first segment with a given name wins; later duplicates are ignored.
            if (name.isNotEmpty() && !out.containsKey(name) && sig.isNotEmpty()) {
                out[name] = SlotSignals(sig.minOf { it[0] }, sig.minOf { it[1] }, sig.maxOf { it[2] })
            }
            toks.clear(); sig.clear()
        }
    }
    return out
}

/** Per-slot minimum token confidence from the slot segmenter: a segment's
 *  confidence is the lowest token probability across its steps; the step
 *  that closes it with "||" is not counted. */
fun splitterConfidence(
    gen: SplitterGeneration,
    seqIdx: Int,
    decode: (List<Int>) -> String
): List<Pair<String, Double>> {
    val beam = gen.beams[seqIdx]
    val nonClose = gen.paddedLength
    val slots = mutableListOf<Pair<String, Double>>()
    val toks = ArrayList<Int>()
    var minConf = 1.0
    for (i in 0 until nonClose) {
        if (i >= beam.tokens.size) break
        val tok = beam.tokens[i]
        val p = kotlin.math.exp(beam.steps[i].tokenLogProb.toDouble())
        toks.add(tok)
        val txt = decode(toks)
        if (!txt.contains("||") && i != nonClose - 1) {
            minConf = min(minConf, p)
        } else {
            val name = txt.split("||")[0].trim()
            // The closing step's probability counts only when the segment ends at the last step
            // without "||".
            if (name.isNotEmpty()) slots.add(name to if (!txt.contains("||")) min(minConf, p) else minConf)
            toks.clear(); minConf = 1.0
        }
    }
    return slots
}
