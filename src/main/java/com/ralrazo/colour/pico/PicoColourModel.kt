/*
 * Maps a title to a ranked list of colour anchors, each paired with three colour components taken
 * from a flat table of anchor centres. All tables are read from the data once, at construction.
 * Each query then tries four sources in turn: an exact rule, a split into a base and its
 * modifiers, a saved lookup for a single known word, and finally a small network fed the title
 * embedding and per-word anchor mixtures. Only the first option carries the predicted offset; the
 * rest use plain centres.
 */
package com.ralrazo.colour.pico

import com.ralrazo.categories.WordPieceTokenizer
import kotlin.math.ln
import kotlin.math.tanh

/**
 * Loads Pico's colour artefacts once and answers titles with a main colour and alternative anchors.
 */
class PicoColourModel(data: PicoColourData) {

    /**
     * One answer entry: the anchor index and its three colour components.
     */
    class Option(val anchor: Int, val oklab: FloatArray)

    /**
     * Maps each token to its line position as its id; a repeated token keeps its last position.
     */
    private val vocab = data.lines("vocab").withIndex().associate { (index, token) -> token to index }
    private val tokenizer = WordPieceTokenizer(vocab, maxInputTokens = 512)
    private val encoder = PicoEncoder(data)
    /**
     * Row index of each lookup word; the same row indexes the anchors, shares and options tables
     * below.
     */
    private val wordRow = data.lines("lookup.words").withIndex().associate { (index, word) -> word to index }
    /**
     * Flat tables stored row by row: TOP_WORD_ANCHORS anchors and byte shares per word, and
     * OPTIONS saved anchors per word.
     */
    private val wordAnchors = data.u16("lookup.anchors")
    private val wordShares = data.u8("lookup.shares")
    private val wordOptions = data.u16("lookup.options")

    private val anchorEmbedding = data.quantisedMatrix("student.E")
    private val bodyW = data.quantisedMatrix("student.body.w")
    private val bodyB = data.floats("student.body.b")
    private val logitsW = data.quantisedMatrix("student.logits.w")
    private val logitsB = data.floats("student.logits.b")
    private val offsetW = data.matrix("student.offset.w")
    private val offsetB = data.floats("student.offset.b")

    /**
     * Three floats per anchor, so anchor n occupies indices 3n to 3n+2.
     */
    private val centres = data.floats("anchors.centres")
    private val rules = PicoColourRules(data, centres)

    fun tokenIds(title: String): IntArray = tokenizer.encode(title)
    fun embed(title: String): FloatArray = encoder.encode(tokenIds(title))

    /** The main colour with its offset applied, followed by the remaining option anchors. */
    fun options(title: String): List<Option>? {
        // A blank title yields null rather than an empty list.
        if (title.isBlank()) return null
        val result = answer(title)
        val first = Option(
            anchor = result.main,
            oklab = FloatArray(3) { axis -> centres[result.main * 3 + axis] + result.offset[axis] },
        )
        // Skips the first entry because each Answer path puts the main anchor there; the
        // alternatives get their unshifted centres.
        val alternatives = result.options.drop(1).map { anchor ->
            Option(anchor, anchorColour(centres, anchor))
        }
        return listOf(first) + alternatives
    }

    /**
     * Returns from the first source that answers, so an exact rule beats a split, which beats a
     * single-word lookup; an empty exact result falls through. Step 4 drops unknown words and
     * passes at most MAX_WORDS known ones.
     */
    private fun answer(title: String): Answer {
        // 1. Titles with an exact rule.
        rules.exact(title)?.takeIf { it.isNotEmpty() }?.let { return Answer(it.first(), it) }
        // 2. Split titles: colour the base, then apply each modifier.
        rules.split(title, ::knowsAWord)?.let { return modified(it) }
        // 3. A single known word uses its saved lookup options.
        Companion.words(title).singleOrNull()?.let { word ->
            wordRow[word]?.let { row -> return lookupAnswer(row) }
        }
        // 4. Everything else goes through the student network.
        return studentAnswer(embed(title), Companion.words(title).mapNotNull { wordRow[it] }.take(MAX_WORDS))
    }

    /**
     * Colours the base from explicit colours or by recursing through answer. It then passes the
     * main anchor and every option through each modifier in order, keeping the base offset
     * unchanged.
     */
    private fun modified(split: PicoColourRules.Split): Answer {
        val base = if (split.colours.isNotEmpty()) {
            Answer(rules.colourAnchor(split.colours), emptyList())
        } else {
            answer(split.base)
        }
        var main = base.main
        var options = base.options
        for (modifier in split.modifiers) {
            main = rules.modify(main, modifier)
            options = options.map { anchor -> rules.modify(anchor, modifier) }
        }
        // Modifiers can map different anchors onto one, so distinct keeps first occurrences and
        // the modified main stays in front.
        val ordered = (listOf(main) + options.drop(1)).distinct()
        return Answer(main, ordered, base.offset)
    }

    private fun knowsAWord(text: String): Boolean =
        Companion.words(text).any { it in wordRow }

    private fun lookupAnswer(row: Int): Answer {
        // Reads the OPTIONS slots of the row and drops NO_OPTION fillers, so a word can have fewer
        // than four options.
        val options = (0 until OPTIONS).map { wordOptions[row * OPTIONS + it] }.filter { it != NO_OPTION }
        return Answer(options.first(), options)
    }

    private fun studentAnswer(vector: FloatArray, rows: List<Int>): Answer {
        val encoded = rows.map { wordEmbedding(it) }
        val width = anchorEmbedding.cols
        val zeros = FloatArray(width)
        // Averages the word vectors column by column; with no known words, the mean, first and
        // last vectors are all zeros.
        val mean = if (encoded.isEmpty()) zeros else FloatArray(width) { index ->
            encoded.sumOf { it[index].toDouble() }.toFloat() / encoded.size
        }
        val first = encoded.firstOrNull() ?: zeros
        val last = encoded.lastOrNull() ?: zeros
        // A known-words flag and ln(1 + count): two words give 1 and ln 3 ≈ 1.10.
        val features = floatArrayOf(if (encoded.isEmpty()) 0f else 1f, ln(1.0 + rows.size).toFloat())
        // The order and total length must match the columns of bodyW: embedding, mean, first,
        // last, then the two features.
        val input = vector + mean + first + last + features

        val hidden = dense(bodyW, bodyB, input)
        hidden.indices.forEach { index ->
            hidden[index] = gelu(hidden[index])
        }
        val logits = dense(logitsW, logitsB, hidden)
        // Scaling tanh by 0.25 keeps each offset component inside (-0.25, 0.25).
        val offset = dense(offsetW, offsetB, hidden).also { row ->
            row.indices.forEach { index -> row[index] = 0.25f * tanh(row[index]) }
        }
        // Top CANDIDATES indices, highest logit first; rankedOptions[0] also heads the distinct
        // list.
        val rankedOptions = logits.indices.sortedByDescending { logits[it] }.take(CANDIDATES)
        return Answer(rankedOptions[0], distinct(rankedOptions), offset)
    }

    /**
     * Sums the embeddings of a word's saved anchors, each weighted by share/255, so a share of 255
     * counts fully and 51 counts 0.2.
     */
    private fun wordEmbedding(row: Int): FloatArray {
        val width = anchorEmbedding.cols
        val output = FloatArray(width)
        for (slot in 0 until TOP_WORD_ANCHORS) {
            val anchor = wordAnchors[row * TOP_WORD_ANCHORS + slot]
            val weight = wordShares[row * TOP_WORD_ANCHORS + slot] / 255f
            for (index in 0 until width) {
                output[index] += anchorEmbedding.values[anchor * width + index] * weight
            }
        }
        return output
    }

    /**
     * Keeps anchors in ranked order whose centre lies at least MIN_DIST from every kept one,
     * stopping at OPTIONS; the first is always kept because the check over an empty list passes.
     */
    private fun distinct(order: List<Int>): List<Int> {
        val chosen = ArrayList<Int>(OPTIONS)
        for (anchor in order) {
            if (chosen.all { distance(centres, anchor, it) >= MIN_DIST }) chosen += anchor
            if (chosen.size == OPTIONS) break
        }
        return chosen
    }

    /**
     * The offset defaults to zeros, so rule and lookup answers leave the main colour at its
     * centre.
     */
    private class Answer(
        val main: Int,
        val options: List<Int>,
        val offset: FloatArray = FloatArray(3),
    )

    private companion object {
        const val TOP_WORD_ANCHORS = 4
        const val MAX_WORDS = 6
        const val OPTIONS = 4
        /**
         * Marks an empty slot in the saved option table.
         */
        const val NO_OPTION = 0xffff
        const val CANDIDATES = 200
        const val MIN_DIST = 0.12f

        val LETTERS = Regex("[a-z]+")

        /**
         * Lowercases and strips straight and curly apostrophes, then keeps a–z runs of two or more
         * letters: "Navy-Blue 2" gives navy and blue.
         */
        fun words(title: String): List<String> =
            title.lowercase().replace("\u2019", "").replace("'", "")
                .let { clean -> LETTERS.findAll(clean).map { it.value }.filter { it.length > 1 }.toList() }
    }
}
