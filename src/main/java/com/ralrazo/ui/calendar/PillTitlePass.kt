package com.ralrazo.ui.calendar

import com.ralrazo.models.EventInstance
import com.ralrazo.ui.calendar.title.FitStep
import com.ralrazo.ui.calendar.title.FittedTitle
import com.ralrazo.ui.calendar.title.TitleFitter
import com.ralrazo.ui.calendar.title.TitleWord

/**
 * The whole-week title pass: it shrinks each segment's [FittedTitle] to fit its own pill, and where a
 * pill still can't hold its words whole it grows that pill's edge by one step into a neighbour that
 * can give that step up.
 *
 * It is a pure plan over a fitter and per-segment title sizes (nothing Compose-specific).
 */
class PillTitlePass(
    private val fitter: TitleFitter,
    private val cellWidthPx: Int,
    private val edgeStepPx: Int,
    /** Only a segment that truly begins its event owes this gap. */
    private val startInsetPx: Int,
    /** The right padding carved off every pill. */
    private val endPaddingPx: Int,
    private val siblings: Collection<String>,
    private val wordsOf: (EventInstance) -> List<TitleWord>,
    private val edgeStepDp: Int = PillEdgeStepDp,
    private val columns: Int = 7,
) {

    /**
     * Fit every week's segments, one week at a time, in the order the weeks first appear.
     */
    fun fit(segments: List<EventSegment>): List<EventSegment> {
        // groupBy keeps weeks in first-appearance order and segments in input order within each
        // week, so the output is regrouped by week.
        return segments
            .groupBy { it.weekIndex }
            .values
            .flatMap { week -> fitWeek(week) }
    }

    /**
     * Refit a segment's title onto a single line within the width its already grown edges give it,
     * shrinking first and cutting only when shrinking can't fit.
     */
    fun foldToOneLine(segment: EventSegment): EventSegment {
        val words = wordsOf(segment.instance)
        // Edge dp are whole multiples of edgeStepDp and may be negative where a neighbour took a
        // step; for example, start 4 and end -4 gives 0 steps.
        val grownSteps = (segment.startEdgeDp + segment.endEdgeDp) / edgeStepDp
        val avail = availPx(segment, grownSteps * edgeStepPx)

        // Cutting is the fallback only when no whole-word size fits the one line.
        val fitted = oneLineFitter.shrinkToFit(words, avail) ?: oneLineFitter.cutToFit(words, siblings, avail)
        return segment.copy(lineCount = 1, title = fitted)
    }

    /** The same fitter, restricted to a single line. */
    private val oneLineFitter: TitleFitter = fitter.onOneLine()

    /** Fit one week's segments. */
    private fun fitWeek(week: List<EventSegment>): List<EventSegment> {
        val words = week.map { wordsOf(it.instance) }

        // Shrink every title to fit its own pill on its own — whole words, or nothing.
        val shrunk = week.mapIndexed { index, segment ->
            fitter.shrinkToFit(words[index], availPx(segment, growPx = 0))
        }

        // Shifts are judged only from the zero-growth shrink results, never from the refitted
        // titles.
        val shifts = boundaryShifts(week, words, shrunk)

        // Refit every title to the width its shifted edges give it.
        return week.mapIndexed { index, segment ->
            val startGrow = segment.startGrow(shifts)
            val endGrow = segment.endGrow(shifts)
            // The total grow is negative when a neighbour took a step from this pill.
            val title = fitFinal(words[index], shrunk[index], availPx(segment, (startGrow + endGrow) * edgeStepPx))

            // An empty title still claims one line.
            segment.copy(
                lineCount = title.lines.size.coerceAtLeast(1),
                title = title,
                startEdgeDp = startGrow * edgeStepDp,
                endEdgeDp = endGrow * edgeStepDp,
            )
        }
    }

    /**
     * Decide, for every boundary between two adjacent columns, whether it moves one edge step to the
     * right (`1`), to the left (`-1`) or stays (`0`).
     *
     * A segment whose shrink couldn't fit wants to grow. A boundary moves toward the side that doesn't
     * want only when one side wants and every segment on the other side can still hold its words whole
     * at its shrunk size after giving up one step.
     */
    private fun boundaryShifts(
        week: List<EventSegment>,
        words: List<List<TitleWord>>,
        shrunk: List<FittedTitle?>,
    ): IntArray {
        // A null shrink means no size down to the floor held the words whole.
        val wants = shrunk.map { it == null }

        // Whether segment [i] still holds its words whole at its shrunk size with one edge step fewer.
        fun canGive(i: Int, growSoFar: Int): Boolean {
            // A segment that itself wants to grow never gives a step.
            val chosen = shrunk[i] ?: return false
            // Giving one step from growSoFar; for example, a start already grown by 1 can give its
            // end step and stay at net 0.
            return fitter.wholeAt(words[i], chosen.sizeSp, availPx(week[i], (growSoFar - 1) * edgeStepPx)) != null
        }

        // Boundary b lies between column b and b + 1, so there are columns - 1 of them.
        val shifts = IntArray(columns - 1)
        for (b in shifts.indices) {
            val left = week.indices.filter { week[it].endCol == b }
            val right = week.indices.filter { week[it].startCol == b + 1 }
            val leftWants = left.any { wants[it] }
            val rightWants = right.any { wants[it] }

            // With no segment starting at b + 1, right.all is true, so the boundary moves whenever
            // a left segment wants. The right side's end boundary is not yet decided, so its
            // growth so far is 0.
            if (leftWants && !rightWants && right.all { canGive(it, 0) }) {
                shifts[b] = 1
                continue
            }
            // Boundaries run left to right, so each left segment's start boundary is already
            // settled here.
            if (rightWants && !leftWants && left.all { canGive(it, week[it].startGrow(shifts)) }) {
                shifts[b] = -1
            }
        }
        return shifts
    }

    /**
     * A segment that shrank keeps its size when its whole words still fit [availPx]; otherwise it
     * shrinks again, and cuts only past that. A segment that couldn't shrink takes the floor size
     * when its whole words fit there, and is cut otherwise.
     */
    private fun fitFinal(words: List<TitleWord>, shrunk: FittedTitle?, availPx: Float): FittedTitle {
        if (shrunk != null) {
            // The same size is tried at the new width, which may be wider or narrower than before.
            val lines = fitter.wholeAt(words, shrunk.sizeSp, availPx)
                ?: return fitter.shrinkToFit(words, availPx) ?: fitter.cutToFit(words, siblings, availPx)
            return shrunk.copy(lines = lines)
        }
        // A pill that grew may now hold the words whole at the floor size.
        val widened = fitter.wholeAt(words, fitter.floorSp, availPx)
        if (widened != null) return FittedTitle(widened, fitter.floorSp, FitStep.Widened)
        return fitter.cutToFit(words, siblings, availPx)
    }

    /** The text width of [seg]'s pill grown by [growPx], less its start inset and end padding. */
    private fun availPx(seg: EventSegment, growPx: Int): Float {
        // Example: cell 40px, 3 columns and grow 8 give 128; inset 6 and padding 4 leave 118.
        val pill = cellWidthPx * (seg.endCol - seg.startCol + 1) + growPx
        val inset = if (seg.startsTrue) startInsetPx else 0
        return (pill - inset - endPaddingPx).toFloat()
    }

    /** Edge steps this segment's start grows by: the boundary before it moving left. */
    private fun EventSegment.startGrow(shifts: IntArray): Int =
        if (startCol > 0) -shifts[startCol - 1] else 0

    /** Edge steps this segment's end grows by: the boundary after it moving right. */
    private fun EventSegment.endGrow(shifts: IntArray): Int =
        if (endCol < columns - 1) shifts[endCol] else 0
}
