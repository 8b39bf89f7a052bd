package com.ralrazo.ui.screens.calendar_view.year_view

import com.ralrazo.PlannerAlign
import com.ralrazo.models.EventInstance
import com.ralrazo.models.effectiveEndDate
import com.ralrazo.models.units.Month
import com.ralrazo.ui.calendar.EventSegment
import com.ralrazo.ui.calendar.toSegments
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.plus

/**
 * Horizontal cells per week-aligned row: room for a 31-day month whose first day falls on a
 * Sunday.
 */
internal const val WeekAlignedColumns = 37

/** Horizontal cells per row aligned to the first or last of the month: one per day of the longest month. */
private const val MonthColumns = 31

/** The column count of one planner row at the given alignment mode. */
internal fun plannerColumns(align: PlannerAlign): Int = if (align == PlannerAlign.DaysOfWeek) WeekAlignedColumns else MonthColumns

/** The ISO weekday of the first day (Monday = 0 … Sunday = 6) in [month]. Drives the week alignment.*/
internal fun firstWeekdayOffset(month: Month): Int = month.firstDay().dayOfWeek.isoDayNumber - 1

/** The column offset of [month]'s first day within its planner row, by alignment mode. */
internal fun plannerOffset(
    month: Month,
    align: PlannerAlign,
): Int = when (align) {
    PlannerAlign.DaysOfWeek -> firstWeekdayOffset(month)
    PlannerAlign.FirstOfMonth -> 0
    // Right-aligns the month so its last day lands in the final column. For example, a 28-day
    // February gets offset 3, which puts day 28 in column 30.
    PlannerAlign.LastOfMonth -> MonthColumns - month.lastDay().dayOfMonth
}

/**
 * The dates of one continuous planner row: the month's own days laid across a fixed grid of
 * [plannerColumns] cells, by alignment mode.
 *
 * Cells outside the month hold real dates from the surrounding months.
 */
internal fun plannerRowDates(
    month: Month,
    align: PlannerAlign = PlannerAlign.DaysOfWeek,
): List<LocalDate> {
    // Stepping back by the offset fills the leading cells with the previous month's trailing days.
    val start = month.firstDay().minus(DatePeriod(days = plannerOffset(month, align)))
    val columns = plannerColumns(align)
    return (0 until columns).map { start.plus(DatePeriod(days = it)) }
}

/**
 * Splits the events into per-row, per-column segments across the planner row.
 *
 * Each segment's [EventSegment.lane] is set to [month]'s own 0-based index — the segment is in
 * this planner row and nowhere else — so [stackedPillTops] stacks each planner row on its own.
 */
internal fun plannerSegments(
    month: Month,
    instances: List<EventInstance>,
    align: PlannerAlign = PlannerAlign.DaysOfWeek,
): List<EventSegment> {
    // The row is wrapped as a single-row grid for toSegments, clipped to this month's own days.
    val row = listOf(plannerRowDates(month, align))
    return instances
        .flatMap { it.toSegments(row, month.firstDay(), month.lastDay()) }
        .map { it.copy(lane = month.month - 1) }
}

/** Whether an occurrence ends on a later day than the one it occurs on. */
internal fun EventInstance.spansDays(): Boolean = effectiveEndDate() > occurrenceDate

/**
 * The y offset at which each pill is drawn inside a planner cell so overlapping events stack
 * instead of overprinting.
 *
 * Lanes are processed in ascending order. Every pill of a lane is pushed below the floors its
 * cells carried before that lane, then raises those floors to its own bottom plus [gap].
 *
 * @return the top y of the segment at the same index.
 */
internal fun stackedPillTops(
    segments: List<EventSegment>,
    columns: Int,
    heightOf: (EventSegment) -> Int,
    gap: Int,
): List<Int> {
    /**
     * The cells one pill is treated as reaching: its columns, widened by one cell on each side
     * that has a nonzero edge.
     */
    fun reach(segment: EventSegment): IntRange {
        // The widened reach is clamped to the grid so edge cells never index outside floor.
        val first = (segment.startCol - if (segment.startEdgeDp > 0) 1 else 0).coerceAtLeast(0)
        val last = (segment.endCol + if (segment.endEdgeDp > 0) 1 else 0).coerceAtMost(columns - 1)
        return first..last
    }

    // Every column starts with floor 0, so the first lane's pills sit at the top.
    val floor = IntArray(columns)
    val tops = IntArray(segments.size)

    for ((_, lane) in segments.indices.groupBy { segments[it].lane }.entries.sortedBy { it.key }) {
        // Pills are measured against a snapshot, so pills of the same lane never push each other
        // down. Only earlier lanes do.
        val above = floor.copyOf()
        for (index in lane) {
            tops[index] = reach(segments[index]).maxOf { above[it] }
        }
        for (index in lane) {
            // The gap is added below each pill, so the next lane starts gap pixels lower.
            val bottom = tops[index] + heightOf(segments[index]) + gap
            for (column in reach(segments[index])) {
                floor[column] = maxOf(floor[column], bottom)
            }
        }
    }
    return tops.toList()
}

/**
 * The greatest uniform cap on how many of a row's pills to show, or `null` when they all fit.
 *
 * Every cell is capped to the same value. The cap is found by a binary search between [least] and
 * `max(natural)` for the largest value whose capped total still fits [available].
 *
 * @param natural  each day's pill count, row-local
 * @param available  the total pill budget of the row
 * @param least  the floor below which the cap never goes
 */
internal fun plannerRowCap(natural: List<Int>, available: Int, least: Int): Int? {
    /** The total shown when every count is capped at [cap]. */
    fun total(cap: Int): Int = natural.sumOf { minOf(it, cap) }

    // An empty row or a row that already fits needs no cap.
    if (natural.isEmpty() || natural.sum() <= available) return null
    var low = least
    var high = natural.max()
    // Even the floor exceeds the budget: return it rather than going below [least].
    if (total(low) > available) return low
    while (low < high) {
        // Rounds up so that low = mid always makes progress. For example, with low 2 and high 3,
        // mid is 3 rather than 2, which would loop forever.
        val mid = (low + high + 1) / 2
        // total never decreases as the cap rises, which lets the search discard half the range
        // each step.
        if (total(mid) <= available) low = mid else high = mid - 1
    }
    return low
}

/**
 * Decides which pills fit within [room], and how many pills each cell hides.
 *
 * A hidden pill counts against every column from its start column to its end column.
 *
 * The shown indices come back in index order.
 */
internal fun fitPills(
    segments: List<EventSegment>,
    tops: List<Int>,
    heightOf: (EventSegment) -> Int,
    columns: Int,
    room: Int,
): FittedPills {
    val more = IntArray(columns)
    val shown = segments.indices.filter { index ->
        val fits = tops[index] + heightOf(segments[index]) <= room
        if (!fits) {
            // Only the pill's own columns count here, not the edge-widened reach used when
            // stacking.
            for (column in segments[index].startCol..segments[index].endCol) more[column]++
        }
        fits
    }
    return FittedPills(shown, more)
}
