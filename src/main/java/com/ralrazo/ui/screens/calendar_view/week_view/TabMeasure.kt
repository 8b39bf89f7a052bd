package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import kotlin.math.max

/**
 * Measures the lane tab's time glyphs to pick upright vs sideways.
 *
 * @param measurer Compose text measurer.
 * @param ambient Ambient style the tab text merges over.
 * @param inter Bundled Inter family.
 * @param density Receiver density (`text.toDp()`).
 */
internal class TabMeasure(
    private val measurer: TextMeasurer,
    private val ambient: TextStyle,
    private val inter: FontFamily,
    private val density: Density,
) {
    // Built once — it only merges a fixed ambient over a fixed tab style.
    private val timeStyle: TextStyle = ambient.merge(tabTextStyle(inter, true))

    /**
     * The measurer returns pixels, so the width is converted back to dp to compare with the dp
     * lane height. isUpright needs at least 44 dp, or text width plus 8; a 50 dp time needs 58 dp.
     */
    private fun width(text: String): Float =
        with(density) { measurer.measure(text, timeStyle).size.width.toDp().value }

    /**
     * Whether [time] fits upright in a tab lane of [height].
     *
     * @param time The start-time text.
     * @param height The tab lane height in dp.
     */
    fun isUpright(time: String, height: Float): Boolean =
        height >= max(44f, width(time) + 8f)
}
