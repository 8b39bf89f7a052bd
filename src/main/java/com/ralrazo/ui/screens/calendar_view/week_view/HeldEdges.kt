/*
 * Answers inset and word-alpha queries from held tabs and a per-key alpha map, defaulting to 0
 * inset and alpha 1.
 */
package com.ralrazo.ui.screens.calendar_view.week_view

data class HeldEdges(
    val tabs: List<HeldTab>,
    val wordsAlpha: Map<Int, Float>,
) {
    /**
     * Widest Earlier tab of another key that overlaps the block vertically, plus TitleClearance: a
     * 20px tab yields 24; touching edges don't count.
     */
    fun leftInsetFor(block: EdgeBlock): Float = tabs
        .filter { it.side == HeldSide.Earlier && it.key != block.key && it.top < block.bottom && it.top + it.height > block.top }
        .maxOfOrNull { it.width + TitleClearance } ?: 0f

    fun wordsOf(key: Int): Float = wordsAlpha[key] ?: 1f

    companion object {
        val None = HeldEdges(emptyList(), emptyMap())

        /** Gap added to an earlier-side tab's width in [leftInsetFor], px. */
        const val TitleClearance = 4f
    }
}
