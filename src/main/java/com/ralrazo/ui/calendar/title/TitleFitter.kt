package com.ralrazo.ui.calendar.title

/**
 * Lays a title's words out inside the available width, measuring text with [ruler].
 *
 * The ladder, cheapest first:
 *  1. keep every word whole, trying each size from [baseSp] down to [floorSp] in
 *     steps of [stepSp], on at most [maxLines] lines;
 *  2. last resort, lay the title out at [floorSp] with words cut until it fits.
 *
 * [onOneLine] gives a fitter that allows a single line only.
 */
class TitleFitter(
    private val ruler: (text: String, sizeSp: Float) -> Float,
    val baseSp: Float,
    val floorSp: Float,
    private val stepSp: Float = 0.5f,
    private val maxLines: Int = 2
) {

    /**
     * Keyed by text and size, so each pair reaches [ruler] once across all sizes tried.
     */
    private val widths = HashMap<Pair<String, Float>, Float>()

    private val spaceWidths = HashMap<Float, Float>()

    private fun width(text: String, sizeSp: Float): Float =
        widths.getOrPut(text to sizeSp) { ruler(text, sizeSp) }

    /**
     * Example: "a a" measuring 20 and "a" 8 gives a gap of 4; kept at zero or above.
     */
    private fun spaceWidth(sizeSp: Float): Float =
        spaceWidths.getOrPut(sizeSp) {
            // The width of a gap is what "a a" measures beyond two separate "a"s.
            (width("a a", sizeSp) - 2f * width("a", sizeSp)).coerceAtLeast(0f)
        }

    /**
     * Example: base 16, floor 14, step 0.5 gives 16, 15.5, 15, 14.5, 14; the 0.001 keeps the floor
     * despite float drift. stepSp must be positive or this never ends.
     */
    private val sizes: List<Float> = generateSequence(baseSp) { it - stepSp }
        .takeWhile { it >= floorSp - 0.001f }
        .toList()

    /** A copy of this fitter that lays titles out on a single line. */
    fun onOneLine(): TitleFitter =
        TitleFitter(ruler, baseSp, floorSp, stepSp, maxLines = 1)

    /**
     * Try to draw [words] whole: every size from [baseSp] down to [floorSp], returning
     * the first at which they fit in [maxLines] lines. Null when not even the smallest
     * holds the words whole, which is the caller's cue to [cutToFit].
     */
    fun shrinkToFit(words: List<TitleWord>, availPx: Float): FittedTitle? {
        // Largest first, so the first fit is the largest size that holds the words whole.
        for (size in sizes) {
            val layout = layoutWhole(words, maxLines, lineFits(size, availPx)) ?: continue
            return FittedTitle(
                layout.lines,
                size,
                if (size == baseSp) FitStep.Whole else FitStep.Shrunk
            )
        }
        return null
    }

    /**
     * The lines [words] would be drawn as at [sizeSp], wrapped at [availPx], keeping
     * every word whole. Null when they cannot be drawn whole there.
     */
    fun wholeAt(words: List<TitleWord>, sizeSp: Float, availPx: Float): List<List<DrawnWord>>? =
        layoutWhole(words, maxLines, lineFits(sizeSp, availPx))?.lines

    /**
     * Draw something even when no size fits: the layout [bestLayout] picks at
     * [floorSp], given [siblings], with words cut as needed.
     */
    fun cutToFit(words: List<TitleWord>, siblings: Collection<String>, availPx: Float): FittedTitle =
        FittedTitle(
            bestLayout(words, siblings, maxLines, lineFits(floorSp, availPx)).lines,
            floorSp,
            FitStep.Cut
        )

    /**
     * Sum of word widths plus one gap per pair: 30 and 40 with gap 4 make 74.
     */
    private fun lineFits(sizeSp: Float, availPx: Float): (List<String>) -> Boolean = { texts ->
        var w = 0f
        for (text in texts) {
            w += width(text, sizeSp)
        }
        w += (texts.size - 1).coerceAtLeast(0) * spaceWidth(sizeSp)
        w <= availPx
    }
}
