package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/** Text measurement with no composition state. */
internal class WordMeasure(
    private val measurer: TextMeasurer,
    private val density: Density,
    val title: TextStyle,
    val oneLineTitle: TextStyle,
    val time: TextStyle,
) {
    fun width(text: AnnotatedString, style: TextStyle): Float =
        with(density) { measurer.measure(text, style, maxLines = 1).size.width.toDp().value }

    /**
     * "Ag" spans ascender and descender, giving a full line's height.
     */
    private fun lineHeight(style: TextStyle): Dp =
        with(density) { measurer.measure("Ag", style).size.height.toDp() }

    /** How many lines of label fit in [height] after the stack padding.
     *  [hasPlace] = the card shows a place sub-line. */
    fun linesThatFit(height: Dp, hasPlace: Boolean): Int {
        // If the padding exceeds the height, inner is negative and 1 is returned.
        val inner = height - StackPadding
        val two = lineHeight(title) + lineHeight(time)
        // With a place line: three lines when title + two time-style lines fit,
        // else title + time, else a single line.
        return when {
            // The place line is sized in the time style.
            hasPlace && two + lineHeight(time) <= inner -> 3
            two <= inner -> 2
            else -> 1
        }
    }
}
