package com.ralrazo.ui.calendar.title

/** A title laid out into lines, and what the layout cost. */
data class TitleLines(
    val lines: List<List<DrawnWord>>,
    /** Words drawn in truncated form. */
    val cutWords: Int,
    /** Letters drawn across all words, truncated or not. */
    val lettersKept: Int,
    /** Separators left out. */
    val droppedSeparators: Int,
    /** Trailing words left out entirely. */
    val droppedWords: Int,
    /** The rule that licensed the cuts, or null if nothing was cut. */
    val strictness: CutStrictness?,
)
