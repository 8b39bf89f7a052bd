/*
 * Finds address-like spans in text by tagging each UTF-8 byte with one of three labels (outside,
 * begin, inside) and turning runs of tagged bytes into character spans. detect encodes the text's
 * code points as UTF-8. byteProbs then runs the caller's model over overlapping windows and blends
 * the per-byte probabilities. viterbi picks the best label path under the transition rules, and
 * spansFromProbs trims, snaps, filters and scores the resulting spans. Offsets are reported in
 * code points and in UTF-16 units so callers can index Kotlin strings directly.
 */
package com.ralrazo.nl.device

import kotlin.math.ln

object AddressDecode {

    /**
     * With the defaults the window step is 256 bytes, so each byte of a long input is normally
     * covered by two windows.
     */
    const val WINDOW: Int = 512
    const val OVERLAP: Int = 256

    private const val LABEL_OUTSIDE = 0
    private const val LABEL_BEGIN = 1
    private const val LABEL_INSIDE = 2

    /**
     * Lowercase words after which a trailing period belongs to the address and is kept by trim.
     */
    private val KEEP_DOT_AFTER: Set<String> = setOf(
        "st", "rd", "ave", "str", "dr", "ln", "ct", "cres", "pl", "sq", "blvd",
        "cl", "gdns", "terr", "apt", "av", "avda", "bd", "r", "c", "pza", "ctra",
        "v", "p", "nám", "ul", "al", "tř", "g", "gt", "sk", "cd", "cad", "mah",
        "no", "n", "nº", "tv", "pç", "lg", "os", "ch", "pkwy", "hwy", "mt",
    )

    private const val LEAD_STRIP = " \t\n\r,;:.-–—(\"'«»[<"
    private const val TRAIL_STRIP = " \t\n\r,;:!?)\"'»”)]>"

    /**
     * Large finite penalty that rules a move out in viterbi while keeping the score arithmetic
     * finite.
     */
    private const val NEG = -1e9f

    // Transition scores: an outside label may not be followed directly by an inside label.
    private val TRANS = arrayOf(
        floatArrayOf(0f, 0f, NEG),
        floatArrayOf(0f, 0f, 0f),
        floatArrayOf(0f, 0f, 0f),
    )
    /**
     * A path may not start with the inside label.
     */
    private val START = floatArrayOf(0f, 0f, NEG)

    /**
     * Keeps UTF-16 offsets, the matched text and the minimum per-byte confidence of each span.
     */
    fun detected(text: String, probs: (ByteArray) -> FloatArray): List<DetectedSpan> =
        detect(text, probs).map { DetectedSpan(it.utf16Start, it.utf16End, it.text, it.minConfidence) }

    fun spans(text: String, probs: (ByteArray) -> FloatArray): Pair<List<TextSpan>, List<TextSpan>> =
        ContactTokens.gateSpans(detected(text, probs))

    /**
     * The model must return exactly three probabilities per input byte; byteProbs rejects any
     * other count.
     */
    fun detect(text: String, probs: (ByteArray) -> FloatArray, oBias: Float = 0f): List<Span> =
        spansFromProbs(text, byteProbs(utf8(CodePoints.of(text)), probs), oBias)

    private fun utf8Len(cp: Int): Int = when {
        cp < 0x80 -> 1
        cp < 0x800 -> 2
        cp < 0x10000 -> 3
        else -> 4
    }

    /**
     * Encodes code points to UTF-8 using the byte lengths chosen by utf8Len.
     */
    private fun utf8(cps: IntArray): ByteArray {
        val out = ArrayList<Byte>(cps.size * 2)
        for (cp in cps) when (utf8Len(cp)) {
            1 -> out.add(cp.toByte())
            2 -> { out.add((0xC0 or (cp shr 6)).toByte()); out.add((0x80 or (cp and 0x3F)).toByte()) }
            3 -> {
                out.add((0xE0 or (cp shr 12)).toByte()); out.add((0x80 or ((cp shr 6) and 0x3F)).toByte()); out.add((0x80 or (cp and 0x3F)).toByte())
            }
            else -> {
                out.add((0xF0 or (cp shr 18)).toByte()); out.add((0x80 or ((cp shr 12) and 0x3F)).toByte())
                out.add((0x80 or ((cp shr 6) and 0x3F)).toByte()); out.add((0x80 or (cp and 0x3F)).toByte())
            }
        }
        return out.toByteArray()
    }

    /**
     * Moves back over continuation bytes (10xxxxxx) to the first byte of a character; indices 0
     * and data.size are returned unchanged.
     */
    internal fun charBoundaryBack(data: ByteArray, i: Int): Int {
        var j = i
        while (j > 0 && j < data.size && data[j].toInt() and 0xC0 == 0x80) j--
        return j
    }

    /**
     * With n=1000 and the defaults this yields (0,512), (256,768), (512,1000) before any boundary
     * adjustment; each start is the previous adjusted start plus the step.
     */
    internal fun windows(n: Int, data: ByteArray, window: Int = WINDOW, overlap: Int = OVERLAP): List<Pair<Int, Int>> {
        if (n <= window) return listOf(0 to n)
        val step = window - overlap
        val out = ArrayList<Pair<Int, Int>>()
        var start = 0
        while (true) {
            val s = charBoundaryBack(data, start)
            var e = minOf(n, s + window)
            if (e < n) e = charBoundaryBack(data, e)
            out.add(s to e)
            if (e >= n) break
            start = s + step
        }
        return out
    }

    fun byteProbs(data: ByteArray, model: (ByteArray) -> FloatArray, window: Int = WINDOW, overlap: Int = OVERLAP): FloatArray {
        val n = data.size
        if (n == 0) return FloatArray(0)
        val acc = DoubleArray(n * 3)
        val wsum = DoubleArray(n)
        for ((s, e) in windows(n, data, window, overlap)) {
            val p = model(data.copyOfRange(s, e))
            val length = e - s
            require(p.size == length * 3) { "the model gave ${p.size} values for $length bytes" }
            // Triangular weights min(k+1, length-k), so bytes near a window's centre count most:
            // for length 512 they rise from 1 to 256 and fall back to 1.
            val w = DoubleArray(length) { i -> minOf(i + 1, length - i).toDouble() }
            // The first window has nothing covering its left edge, so its left half gets the flat
            // weight w[length/2-1] (256 for length 512) instead of tapering.
            if (s == 0) { val v = if (length > 1) w[length / 2 - 1] else 1.0; for (k in 0 until length / 2) w[k] = v }
            // Likewise the last window's right half is flat; a single window covering all the data
            // gets both treatments.
            if (e == n) { val v = w[length / 2]; for (k in length / 2 until length) w[k] = v }
            for (k in 0 until length) {
                for (c in 0 until 3) acc[(s + k) * 3 + c] += p[k * 3 + c] * w[k]
                wsum[s + k] += w[k]
            }
        }
        // Weighted average per byte; every weight is at least 1, so each covered byte has a
        // positive divisor.
        return FloatArray(n * 3) { i -> (acc[i] / wsum[i / 3]).toFloat() }
    }

    /**
     * Max-sum decoding over log-probabilities; a positive oBias favours outside labels and a
     * negative one favours address labels.
     */
    fun viterbi(probs: FloatArray, oBias: Float = 0f): IntArray {
        val n = probs.size / 3
        if (n == 0) return IntArray(0)
        // Clamping to 1e-9 keeps ln finite (about -20.7) for zero probabilities.
        val logp = FloatArray(n * 3) { i -> ln(probs[i].coerceIn(1e-9f, 1f).toDouble()).toFloat() }
        for (t in 0 until n) logp[t * 3 + LABEL_OUTSIDE] += oBias

        var score = FloatArray(3) { START[it] + logp[it] }
        val back = Array(n) { IntArray(3) }
        for (t in 1 until n) {
            val next = FloatArray(3)
            for (cur in 0 until 3) {
                var best = 0
                var bestVal = score[0] + TRANS[0][cur]
                for (prev in 1 until 3) {
                    val v = score[prev] + TRANS[prev][cur]
                    if (v > bestVal) { best = prev; bestVal = v }
                }
                back[t][cur] = best
                next[cur] = bestVal + logp[t * 3 + cur]
            }
            score = next
        }
        val path = IntArray(n)
        // Backtracking from the best final label rebuilds the path through the stored back
        // pointers.
        path[n - 1] = SlotReaderDecoder.argmax(score)
        for (t in n - 1 downTo 1) path[t - 1] = back[t][path[t]]
        return path
    }

    /**
     * Begin closes any open span and opens a new one, inside opens a span only if none is open,
     * and outside closes it; [0,1,2,2,0,1,1] gives (1,4), (5,6), (6,7), with exclusive ends.
     */
    fun labelsToByteSpans(path: IntArray): List<Pair<Int, Int>> {
        val spans = ArrayList<Pair<Int, Int>>()
        var start = -1
        for (t in path.indices) when (path[t]) {
            LABEL_BEGIN -> { if (start >= 0) spans.add(start to t); start = t }
            LABEL_INSIDE -> { if (start < 0) start = t }
            else -> { if (start >= 0) { spans.add(start to t); start = -1 } }
        }
        if (start >= 0) spans.add(start to path.size)
        return spans
    }

    /**
     * Only code points below 0x10000 can match, since the sets are compared as single chars.
     */
    private fun trimInSet(set: String, cp: Int): Boolean = cp < 0x10000 && set.indexOf(cp.toChar()) >= 0

    /**
     * Strips punctuation from both ends; a final period survives only after a listed word, so
     * "Main St." keeps it and "London." loses it.
     */
    internal fun trim(cps: IntArray, s0: Int, e0: Int): Pair<Int, Int> {
        var s = s0; var e = e0
        while (s < e && trimInSet(LEAD_STRIP, cps[s])) s++
        while (e > s && trimInSet(TRAIL_STRIP, cps[e - 1])) e--
        if (e > s && cps[e - 1] == '.'.code) {
            // The last element of CodePoints.split over all the text before the period, not only
            // the span, is the word checked.
            val before = CodePoints.split(CodePoints.string(cps, 0, e - 1))
            val word = (if (before.isNotEmpty()) before.last() else "").lowercase()
            if (word !in KEEP_DOT_AFTER) {
                e--
                while (e > s && trimInSet(TRAIL_STRIP, cps[e - 1])) e--
            }
        }
        return s to e
    }

    private fun coreTrimInside(probs: FloatArray, k: Int): Float = probs[k * 3 + LABEL_BEGIN] + probs[k * 3 + LABEL_INSIDE]

    /**
     * Shrinks the byte span from each end while begin+inside probability is below threshold,
     * always leaving at least one byte; with threshold 0.5 an edge byte at 0.3 is dropped.
     */
    internal fun coreTrim(probs: FloatArray, bs0: Int, be0: Int, threshold: Float): Pair<Int, Int> {
        if (threshold <= 0f) return bs0 to be0
        var bs = bs0; var be = be0
        while (bs < be - 1 && coreTrimInside(probs, bs) < threshold) bs++
        while (be > bs + 1 && coreTrimInside(probs, be - 1) < threshold) be--
        return bs to be
    }

    private fun contactTokens(cps: IntArray): List<Pair<Int, Int>> {
        val out = ArrayList<Pair<Int, Int>>()
        var i = 0
        while (i < cps.size) {
            val end = tokenAt(cps, i)
            if (end > 0) { out.add(i to end); i = end } else i++
        }
        return out
    }

    /**
     * Returns the exclusive end of a token such as "<link_3>" (8 for one at index 0), or 0 when
     * the kind, at least one digit or the closing '>' is missing.
     */
    private fun tokenAt(cps: IntArray, i: Int): Int {
        if (cps[i] != '<'.code) return 0
        for (kind in listOf("link", "phone", "address")) {
            var j = i + 1
            var ok = true
            for (ch in "${kind}_") {
                if (j >= cps.size || cps[j] != ch.code) { ok = false; break }
                j++
            }
            if (!ok) continue
            val digits = j
            while (j < cps.size && CodePoints.isDecimal(cps[j])) j++
            if (j > digits && j < cps.size && cps[j] == '>'.code) return j + 1
        }
        return 0
    }

    /**
     * Widens the span so it does not cut through a run of letters or digits.
     */
    internal fun snapToWords(cps: IntArray, s0: Int, e0: Int): Pair<Int, Int> {
        var s = s0; var e = e0
        while (s > 0 && CodePoints.isAlnum(cps[s - 1]) && CodePoints.isAlnum(cps[s])) s--
        while (e < cps.size && CodePoints.isAlnum(cps[e]) && CodePoints.isAlnum(cps[e - 1])) e++
        for ((ms, me) in contactTokens(cps)) {
            // A boundary strictly inside a contact token is pushed outside it, so tokens are never
            // split: the start moves past the token and the end moves before it.
            if (ms + 1 <= s && s < me) s = me
            if (ms + 1 <= e && e < me) e = ms
        }
        return s to e
    }

    fun spansFromProbs(
        text: String,
        probs: FloatArray,
        oBias: Float = 0f,
        minLen: Int = 3,
        core: Float = 0.5f,
    ): List<Span> {
        // b2c maps each byte to its code point; c2b and c2u16 are prefix sums with an end entry,
        // so "é1" gives b2c=[0,0,1,2], c2b=[0,2,3], c2u16=[0,1,2].
        val cps = CodePoints.of(text)
        val b2c = ArrayList<Int>()
        val c2u16 = IntArray(cps.size + 1)
        val c2b = IntArray(cps.size + 1)
        for (i in cps.indices) {
            val cp = cps[i]
            repeat(utf8Len(cp)) { b2c.add(i) }
            c2u16[i + 1] = c2u16[i] + CodePoints.utf16Len(cp)
            c2b[i + 1] = c2b[i] + utf8Len(cp)
        }
        b2c.add(cps.size) // end-of-data byte position

        val out = ArrayList<Span>()
        for ((bs0, be0) in labelsToByteSpans(viterbi(probs, oBias))) {
            val (bs, be) = coreTrim(probs, bs0, be0, core)
            // Using the last byte plus one means a span ending mid-character takes in the whole
            // character.
            var cs = b2c[bs]; var ce = b2c[be - 1] + 1
            val snapped = snapToWords(cps, cs, ce); cs = snapped.first; ce = snapped.second
            val trimmed = trim(cps, cs, ce); cs = trimmed.first; ce = trimmed.second
            if (ce - cs < minLen) continue

            val span = CodePoints.string(cps, cs, ce)
            // The core is the trimmed byte span clipped to the final character range.
            val coreBs = maxOf(bs, c2b[cs])
            val coreBe = minOf(be, c2b[ce])
            // A span is rejected if the core is under 3 bytes or under half of the span's bytes; a
            // 4-byte core snapped out to 10 bytes fails because 4 < 5.
            if (coreBe - coreBs < 3 || (coreBe - coreBs).toDouble() < 0.5 * (c2b[ce] - c2b[cs])) continue
            if (!(cs until ce).any { CodePoints.isAlpha(cps[it]) }) continue
            // A single-word span needs at least one digit to be kept.
            if (CodePoints.split(span).size < 2 && (cs until ce).none { CodePoints.isDigit(cps[it]) }) continue

            // Mean and minimum of begin+inside are taken over the core-trimmed byte span, not over
            // the final character range.
            var sum = 0.0
            var minConf = Float.POSITIVE_INFINITY
            for (k in bs until be) {
                val v = probs[k * 3 + LABEL_BEGIN] + probs[k * 3 + LABEL_INSIDE]
                sum += v.toDouble()
                if (v < minConf) minConf = v
            }
            out.add(Span(span, cs, ce, c2u16[cs], c2u16[ce], sum / (be - bs), minConf.toDouble()))
        }
        return out
    }

    /**
     * start and end are code point indices with an exclusive end; utf16Start and utf16End are the
     * matching UTF-16 offsets.
     */
    data class Span(
        val text: String,
        val start: Int,
        val end: Int,
        val utf16Start: Int,
        val utf16End: Int,
        val confidence: Double,
        val minConfidence: Double,
    )
}
