package com.ralrazo.ui.calendar

import com.ralrazo.ui.screens.calendar_view.year_view.stackedPillTops

/**
 * Gives one week row the height it actually has: measure what the shown lanes
 * need, and while a column overflows, fold a two-line title down to one line
 * or demote an event to the day's overflow line.
 */
internal class WeekRowFitter(
    lanes: LaneAssignment,
    private val lane0: Int,
    private val scale: Float,
    private val columns: Int,
    private val foldTitle: (EventSegment) -> EventSegment,
) {

    private val shown: MutableList<EventSegment> = lanes.segments.sortedBy { it.lane }.toMutableList()
    /**
     * Copied so demotions never change the caller's counts.
     */
    private val more: IntArray = lanes.overflow.copyOf()
    private val gap = scaled(3, scale)

    private var spacing: RowSpacing = roomySpacing(scale)

    fun fitTo(rowHeightDp: Float) {
        // Roomy spacing stays unless some column overflows.
        if (tightColumn(rowHeightDp) == null) return

        spacing = tightSpacing(scale)
        // Each step either folds a two-line title, which happens at most once per segment since it
        // leaves one line, removes a segment, or sets aside a column that cannot give way, so twice
        // the count plus the columns bounds the loop.
        val stuck = mutableSetOf<Int>()
        repeat(shown.size * 2 + columns) {
            val column = tightColumn(rowHeightDp, stuck) ?: return
            if (!giveWay(column)) stuck += column
        }
    }

    fun layout(leastHeightDp: Int): WeekRowLayout {
        val tops = tops()
        val pillFeet = IntArray(columns) { pillsFoot(it, tops) }
        val segments = shown.toList()
        val topsDp = tops.map { lane0 + it }
        val overflow = more.copyOf()
        val overflowTopsDp = IntArray(columns) { lane0 + pillFeet[it] + if (pillFeet[it] > 0) spacing.chipGap else 0 }
        val overflowHeightDp = spacing.chip
        val heightDp = maxOf(leastHeightDp, (0 until columns).maxOf { needed(it, pillFeet[it]) })

        return WeekRowLayout(
            segments = segments,
            topsDp = topsDp,
            overflow = overflow,
            overflowTopsDp = overflowTopsDp,
            overflowHeightDp = overflowHeightDp,
            heightDp = heightDp,
        )
    }

    private fun tops(): List<Int> =
        stackedPillTops(shown, columns, { it.slotHeightDp(scale) }, gap)

    private fun tightColumn(rowHeightDp: Float, skipped: Set<Int> = emptySet()): Int? {
        val tops = tops()
        return (0 until columns).firstOrNull { it !in skipped && needed(it, pillsFoot(it, tops)) > rowHeightDp }
    }

    private fun needed(column: Int, pillsFoot: Int): Int {
        // The overflow line needs room only when something is hidden, plus a gap only when pills
        // sit above it.
        val dots = if (more[column] > 0) spacing.chip + if (pillsFoot > 0) spacing.chipGap else 0 else 0
        return lane0 + pillsFoot + dots + spacing.foot
    }

    private fun pillsFoot(column: Int, tops: List<Int>): Int =
        shown.indices
            .filter { column in reach(shown[it]) }
            .maxOfOrNull { tops[it] + shown[it].slotHeightDp(scale) }
            ?: 0

    private fun giveWay(column: Int): Boolean {
        // Highest lane first, so the bottom pill is dropped first.
        val here = shown.filter { column in reach(it) }.sortedByDescending { it.lane }
        val widened = here.firstOrNull { it.lineCount > 1 }
        // Folding a title is tried before dropping any event.
        val pushed = widened ?: twoLinePushingDown(here)

        if (pushed != null) return fold(pushed)

        // A lone pill is never demoted. The column stays tall and layout's heightDp grows to fit
        // it.
        if (here.size <= 1) return false

        return drop(here.first())
    }

    private fun twoLinePushingDown(here: List<EventSegment>): EventSegment? =
        shown
            .filter { above ->
                above.lineCount > 1 && here.any { it.lane > above.lane && reach(it).any { c -> c in reach(above) } }
            }
            .maxByOrNull { it.lane }

    private fun fold(segment: EventSegment): Boolean {
        shown[shown.indexOf(segment)] = foldTitle(segment).copy(lineCount = 1)
        return true
    }

    private fun drop(segment: EventSegment): Boolean {
        shown.remove(segment)
        for (c in segment.startCol..segment.endCol) more[c]++
        return true
    }

    /**
     * A segment whose edge sticks out also occupies the neighbouring column, clamped to
     * 0..columns-1.
     */
    private fun reach(segment: EventSegment): IntRange =
        (segment.startCol - if (segment.startEdgeDp > 0) 1 else 0).coerceAtLeast(0)..
            (segment.endCol + if (segment.endEdgeDp > 0) 1 else 0).coerceAtMost(columns - 1)
}
