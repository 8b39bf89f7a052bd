package com.ralrazo.ui.components.date_range

import com.ralrazo.dates.SpanDateDisplay
import kotlinx.datetime.LocalDate

/**
 * A date range picked one tap at a time.
 *
 * Pure data: the chosen ends, the end the next tap aims at, and the [problem] a refused
 * keystroke leaves behind until the next change clears it.
 */
data class RangeSelection(
    val start: LocalDate?,
    val end: LocalDate?,
    val target: RangeEnd,
    val problem: RangeProblem? = null,
) {
    /** Both ends are set. */
    val isComplete: Boolean get() = start != null && end != null

    /** The day count between the two ends, or null while the range is incomplete. */
    val lengthInDays: Int? get() = if (isComplete) SpanDateDisplay.lengthInDays(start!!, end!!) else null

    /**
     * Answer a tap on [date].
     *
     * With no start yet, the tap becomes the start and the card aims at the end. When aimed at
     * the start, the tap replaces it and drops an end that would now lie before it. Otherwise the
     * tap sets the end, unless it lies before the start, in which case it becomes the new start.
     */
    fun pick(date: LocalDate): RangeSelection = when {
        // Every branch builds a fresh selection, so a pick always clears any problem and aims at
        // the end.
        start == null -> RangeSelection(date, null, RangeEnd.End)
        // An end equal to the new start is kept as a one-day range; an earlier end is dropped.
        target == RangeEnd.Start -> RangeSelection(date, end?.takeIf { it >= date }, RangeEnd.End)
        // An earlier tap moves the start back rather than making a backward range; the end is
        // kept.
        date < start -> RangeSelection(date, end, RangeEnd.End)
        else -> RangeSelection(start, date, RangeEnd.End)
    }

    /** Aim the card at an end, so the next tap lands there. */
    fun aimAt(which: RangeEnd): RangeSelection = copy(target = which, problem = null)

    /** Park the card as if nothing had been picked. */
    fun clear(): RangeSelection = RangeSelection(null, null, RangeEnd.Start)

    /**
     * Replace one end with a typed date.
     *
     * A typed start drops an end that would lie before it; a typed end before the start is
     * refused with [RangeProblem.EndBeforeStart].
     */
    fun typed(which: RangeEnd, date: LocalDate): RangeSelection = when (which) {
        // A typed start later than the end clears the end instead of being refused.
        RangeEnd.Start -> copy(
            start = date,
            end = end?.takeIf { it >= date },
            problem = null,
        )
        // With no start yet any end is accepted; a refusal keeps the old end and target.
        RangeEnd.End -> if (start != null && date < start) {
            copy(problem = RangeProblem.EndBeforeStart)
        } else {
            copy(end = date, problem = null)
        }
    }

    /** Say why the last keystroke did nothing, without moving the card. */
    fun refused(problem: RangeProblem): RangeSelection = copy(problem = problem)

    companion object {
        /** A card presented with both ends already chosen, aimed at [target] for editing. */
        fun opening(start: LocalDate, end: LocalDate, target: RangeEnd) =
            RangeSelection(start, end, target)
    }
}
