@file:JvmName("EventSegmentKt")

package com.ralrazo.ui.calendar

import com.ralrazo.models.EventInstance
import com.ralrazo.models.composedName
import com.ralrazo.models.effectiveEndDate
import com.ralrazo.models.intersects

import kotlinx.datetime.LocalDate

/**
 * The rendered height of this segment, in dp, derived from its line count.
 */
fun EventSegment.renderHeightDp(scale: Float = 1f): Int =
    lineCountToHeightDp(lineCount, scale)

/**
 * The total slot height this segment reserves in its lane: the rendered height
 * plus, when [EventSegment.timesThatDay] is > 1, one count line below it.
 */
fun EventSegment.slotHeightDp(scale: Float = 1f): Int =
    renderHeightDp(scale) +
        (if (timesThatDay > 1) countLineHeightDp(scale) else 0)

/**
 * Cut one instance into per-row segments across the dated rows. Clamps to
 * [visibleStart]/[visibleEnd] so an off-screen portion never produces a segment.
 */
fun EventInstance.toSegments(
    grid: List<List<LocalDate>>,
    visibleStart: LocalDate,
    visibleEnd: LocalDate,
): List<EventSegment> {
    val evEnd = effectiveEndDate()
    val out = mutableListOf<EventSegment>()
    for ((weekIndex, week) in grid.withIndex()) {
        // A row with no dates makes first() and last() throw.
        val rowStart = week.first()
        val rowEnd = week.last()
        // Latest of event start, row start and visible start; an event from day 3 to 10 on a row
        // of days 2–8 gives a segment 3–8, startsTrue true, endsTrue false.
        val segStart = maxOf(occurrenceDate, rowStart, visibleStart)
        val segEnd = minOf(evEnd, rowEnd, visibleEnd)
        // An event that misses this row or the visible range yields no segment for it.
        if (segStart > segEnd) continue
        out += EventSegment(
            instance = this,
            weekIndex = weekIndex,
            startCol = week.indexOf(segStart),
            endCol = week.indexOf(segEnd),
            startsTrue = segStart == occurrenceDate,
            endsTrue = segEnd == evEnd,
            lane = -1, // not yet assigned
            lineCount = titleLineCount(event.composedName),
        )
    }
    // Segments come out in row order, one at most per row.
    return out
}

/** Distinct instances (by key) covering [date]. */
fun Map<LocalDate, List<EventInstance>>.instancesCovering(date: LocalDate): List<EventInstance> =
    values.asSequence().flatten().filter { it.intersects(date, date) }.distinctBy { it.key }.toList()

/**
 * Estimated number of lines a title wraps to: two when it contains a space,
 * otherwise one.
 */
private fun titleLineCount(title: String): Int = if (title.contains(' ')) 2 else 1
