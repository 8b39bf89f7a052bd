package com.ralrazo.ui.calendar.title

const val Ellipsis = "\u2026"

private const val MaxCuttableWords = 4

/** The words packed into lines, or null if a word fits no line or more than [maxLines] are needed. */
fun wrapWords(
    words: List<DrawnWord>,
    maxLines: Int,
    fits: (List<String>) -> Boolean,
): List<List<DrawnWord>>? {
    val lines = mutableListOf<List<DrawnWord>>()
    var current = mutableListOf<DrawnWord>()
    for (word in words) {
        // Separators chosen to be left out are neither drawn nor measured.
        if (word.isDropped) continue
        val extended = (current + word).map { it.text }
        if (fits(extended)) {
            current += word
        } else if (fits(listOf(word.text))) {
            if (current.isNotEmpty()) lines += current
            current = mutableListOf(word)
        } else {
            return null
        }
    }
    if (current.isNotEmpty()) lines += current
    // With nothing to draw, the result is one empty line, which still counts against maxLines.
    if (lines.isEmpty()) lines.add(emptyList())
    return lines.takeIf { it.size <= maxLines }
}

/** Every word whole, wrapped to as many lines as the room allows. */
fun layoutWhole(
    words: List<TitleWord>,
    maxLines: Int,
    fits: (List<String>) -> Boolean,
): TitleLines? {
    val chosen = words.map { whole(it) }
    val lines = wrapWords(chosen, maxLines, fits) ?: return null
    return TitleLines(
        lines,
        cutWords = 0,
        lettersKept = chosen.letters(),
        droppedSeparators = 0,
        droppedWords = 0,
        strictness = null,
    )
}

/**
 * The best way to draw [words] across at most [maxLines].
 *
 * Trailing words are dropped only when no combination of the rest fits.
 * Among combinations, the preference order is:
 *  1. fewer cut words;
 *  2. then more letters kept;
 *  3. then fewer dropped separators.
 */
fun bestLayout(
    words: List<TitleWord>,
    siblings: Collection<String>,
    maxLines: Int,
    fits: (List<String>) -> Boolean,
): TitleLines {
    for (drop in 0 until words.size) {
        val kept = words.take(words.size - drop)
        // A shortened title must not end on a separator, because separator rungs never carry the
        // continuation ellipsis.
        val endsAtSeparator = drop > 0 && isSeparator(kept.last().text)
        if (endsAtSeparator) continue
        // Strictness levels are tried in declaration order, and the first level with any fitting
        // combination wins. An earlier level therefore outranks one that would keep more letters.
        for (strictness in CutStrictness.entries) {
            bestCombination(kept, siblings, strictness, drop > 0, maxLines, fits)?.let {
                // Dropped words are counted here, since scoring always reports zero.
                return it.copy(droppedWords = words.size - kept.size)
            }
        }
    }
    return lastResort(words)
}

private fun bestCombination(
    words: List<TitleWord>,
    siblings: Collection<String>,
    strictness: CutStrictness,
    hasContinuation: Boolean,
    maxLines: Int,
    fits: (List<String>) -> Boolean,
): TitleLines? {
    // Only the longest few cuttable words may be cut.
    val cuttable = words.withIndex()
        .filter { isCuttable(it.value) }
        .sortedByDescending { it.value.text.length }
        .take(MaxCuttableWords)
        .map { it.index }
        .toSet()
    val ladders = words.mapIndexed { index, word ->
        val continues = hasContinuation && index == words.lastIndex
        rungs(word, siblings, strictness, index in cuttable, continues)
    }
    var best: TitleLines? = null
    fun visit(index: Int, chosen: List<DrawnWord>) {
        if (index == words.size) {
            val candidate = chosen.scored(strictness, maxLines, fits) ?: return
            val current = best
            // The comparison is strict, so on a tie the combination visited first is kept.
            if (current == null || candidate.beats(current)) best = candidate
            return
        }
        // Tries every pick of one rung per word, so the work is the product of the ladder sizes.
        // Separators add two rungs each, and capping cuttable words at MaxCuttableWords keeps this
        // bounded.
        ladders[index].forEach { visit(index + 1, chosen + it) }
    }
    visit(0, emptyList())
    return best
}

private fun List<DrawnWord>.scored(
    strictness: CutStrictness,
    maxLines: Int,
    fits: (List<String>) -> Boolean,
): TitleLines? {
    val lines = wrapWords(this, maxLines, fits) ?: return null
    val cuts = count { it.isCut }
    return TitleLines(
        lines = lines,
        cutWords = cuts,
        lettersKept = letters(),
        droppedSeparators = count { it.isDropped },
        droppedWords = 0,
        strictness = if (cuts > 0) strictness else null,
    )
}

private fun TitleLines.beats(other: TitleLines): Boolean = when {
    cutWords != other.cutWords -> cutWords < other.cutWords
    lettersKept != other.lettersKept -> lettersKept > other.lettersKept
    else -> droppedSeparators < other.droppedSeparators
}

/**
 * A word long enough to be worth cutting. Short words lose most of their
 * identity in a truncated form, so they always stand whole.
 */
private fun isCuttable(word: TitleWord): Boolean =
    word.text.length >= 5 && !isSeparator(word.text)

/**
 * No arrangement fits, so show the first letter of the opening word and drop
 * every other word.
 */
private fun lastResort(words: List<TitleWord>): TitleLines {
    val head = words.first()
    return TitleLines(
        lines = listOf(listOf(DrawnWord(head.text.take(1) + Ellipsis, head.role, 1, isCut = true))),
        cutWords = 1,
        lettersKept = 1,
        droppedSeparators = 0,
        droppedWords = words.size - 1,
        strictness = CutStrictness.AnyLetter,
    )
}

/**
 * lettersKept counts the word's own letters and never the appended ellipsis.
 */
private fun whole(word: TitleWord, endsTitle: Boolean = false): DrawnWord = DrawnWord(
    text = if (endsTitle) word.text + Ellipsis else word.text,
    role = word.role,
    lettersKept = word.text.length,
    isCut = false,
)

private fun rungs(
    word: TitleWord,
    siblings: Collection<String>,
    strictness: CutStrictness,
    allowCut: Boolean,
    endsTitle: Boolean,
): List<DrawnWord> {
    if (isSeparator(word.text)) {
        return listOf(
            whole(word),
            DrawnWord(text = "", role = word.role, lettersKept = 0, isCut = false, isDropped = true),
        )
    }
    if (!allowCut) return listOf(whole(word, endsTitle))
    val cuts = cutLengths(word.text, siblings, strictness).map { length ->
        DrawnWord(
            text = word.text.substring(0, length) + Ellipsis,
            role = word.role,
            lettersKept = length,
            isCut = true,
        )
    }
    return listOf(whole(word, endsTitle)) + cuts
}

/**
 * Separators never count as letters, whether they are drawn or dropped.
 */
private fun List<DrawnWord>.letters(): Int = filterNot { isSeparator(it.text) }.sumOf { it.lettersKept }
