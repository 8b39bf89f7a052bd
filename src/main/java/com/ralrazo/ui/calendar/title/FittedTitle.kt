/*
 * Result of fitting a title: lines, size and step.
 */
package com.ralrazo.ui.calendar.title

data class FittedTitle(
    val lines: List<List<DrawnWord>>,
    val sizeSp: Float,
    val step: FitStep
) {
    /**
     * Joins every word with single spaces, including dropped words.
     */
    val lineTexts: List<String> get() = lines.map { line -> line.joinToString(" ") { it.text } }
}
