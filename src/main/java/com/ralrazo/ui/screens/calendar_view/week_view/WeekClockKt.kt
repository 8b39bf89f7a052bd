@file:JvmName("WeekClockKt")

package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import com.ralrazo.ui.calendar.ClockChange
import com.ralrazo.ui.calendar.ClockTimeline
import com.ralrazo.ui.calendar.clockChangeOn
import com.ralrazo.ui.calendar.clockText
import com.ralrazo.ui.calendar.hourLines
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone

/** The week grid's height in hours, 24 unless provided otherwise. */
val LocalWeekAxisHours: ProvidableCompositionLocal<Float> = compositionLocalOf { 24f }

/**
 * Builds the week's whole clock at once from the dates' summer-time changes in [zone]
 * and the per-date [scheduled] moves; only a scheduled move with a destination zone counts.
 */
fun weekClockFor(
    dates: List<LocalDate>,
    zone: TimeZone,
    scheduled: (LocalDate) -> ClockChange? = { null },
): WeekClock {
    // A move counts only when it names a destination zone, and only the first day with such a move
    // is applied.
    val moves = dates.map { scheduled(it)?.takeIf { m -> m.toZone != null } }
    val moveIndex = moves.indexOfFirst { it != null }
    // The day that takes a scheduled move gets no summer-time change of its own.
    val source = dates.mapIndexed { i, t -> if (i == moveIndex) null else clockChangeOn(t, zone) }
    val clean = summerTimeClock(source)
    // The non-null assertion holds because a non-negative index always points at a non-null entry.
    return if (moveIndex < 0) clean else withMove(clean, moveIndex, moves[moveIndex]!!)
}

private fun summerTimeClock(weekChanges: List<ClockChange?>): WeekClock {
    // With no change on any day the rows still match the dates one to one, even when there are not
    // seven.
    val change = weekChanges.firstOrNull { it != null } ?: return WeekClock.Plain.copy(
        rows = List(weekChanges.size) { WeekRowClock() },
    )
    // Only the first day with a change decides the week's direction.
    if (change.goesBack) return goingBack(weekChanges, change)
    return goingForward(weekChanges, change)
}

/**
 * The week the clocks fall back: the grid grows by the repeated time, the day of the
 * change shows it as one titled block, and the other days mark the band beside it.
 */
private fun goingBack(
    weekChanges: List<ClockChange?>,
    change: ClockChange,
): WeekClock {
    // With a 60-minute change at minute 120, the grid is 25 hours and the line sits at hour 2.
    val extra = change.amount / 60f
    val lineAt = change.atMinute / 60f
    return WeekClock(
        axisHours = 24f + extra,
        lineAt = lineAt,
        rows = weekChanges.map { c ->
            if (c == change) {
                WeekRowClock(
                    timeline = ClockTimeline.trueLength(change),
                    words = "Clocks Go Back",
                    wordsAt = lineAt,
                    nowByElapsed = true,
                )
            } else {
                // Other days mark the band just before the line: hours 1 to 2 in the example
                // above.
                WeekRowClock(timeline = ClockTimeline.besideExtraTime(change), cut = lineAt - extra..lineAt)
            }
        },
        // The rail labels are read off the change day's true-length timeline, so the
        // repeated hour gets its own labels.
        marks = ClockTimeline.trueLength(change).let { tl ->
            tl.hourLines(change).map { it to clockText(tl.clockAt(it)) }
        },
    )
}

/**
 * The week the clocks spring forward: the grid stays 24 hours and the day of the
 * change marks the skipped band with a title.
 */
private fun goingForward(
    weekChanges: List<ClockChange?>,
    change: ClockChange,
): WeekClock {
    val lost = change.atMinute / 60f
    // With a 60-minute change at minute 120, the skipped band runs from hour 2 to hour 3 and its
    // title sits at 2.5.
    val end = lost + change.amount / 60f
    return WeekClock(
        axisHours = 24f,
        rows = weekChanges.map { c ->
            if (c != change) return@map WeekRowClock()
            WeekRowClock(
                timeline = ClockTimeline.skippingTime(change),
                cut = lost..end,
                words = "Clocks Go\nForward",
                wordsAt = (lost + end) / 2,
                wordsInCut = true,
            )
        },
    )
}

private fun withMove(
    week: WeekClock,
    moveIndex: Int,
    change: ClockChange,
): WeekClock {
    val timeline = ClockTimeline.trueLength(change)
    // The move day's row is never shorter than 24 hours, and a move that lengthens the day
    // stretches it.
    val end = maxOf(timeline.lengthMinutes, 24 * 60)
    val rows = week.rows.toMutableList()
    rows[moveIndex] = WeekRowClock(
        timeline = timeline,
        seamAt = change.atMinute / 60f,
        hourMarks = moveDayMarks(timeline, change, end),
        strip = ZoneStrip(change.toZone, moveDayTicks(change, end)),
    )
    // The last date of the week has no following day here, so it gets no next-day strip.
    if (moveIndex + 1 < rows.size) {
        rows[moveIndex + 1] = rows[moveIndex + 1].copy(
            strip = ZoneStrip(null, nextDayTicks(change)),
        )
    }
    // The grid only grows, so the longer move-day row fits beside the others.
    return week.copy(
        axisHours = maxOf(week.axisHours, end / 60f),
        rows = rows,
    )
}

/**
 * The move day's rail: the tick set the grid already draws, plus whole-hour labels
 * continuing to the row's end.
 */
private fun moveDayMarks(
    timeline: ClockTimeline,
    change: ClockChange,
    end: Int,
): List<Int> {
    val ticks = timeline.hourLines(change)
    // This needs at least one tick, because last() throws on an empty list.
    val longer = generateSequence(ticks.last() + 60) { it + 60 }
        .takeWhile { it <= end }
    return ticks + longer
}

private const val MinTickGap = 45

/**
 * The move day's destination-zone strip: a tick at the move itself, then the whole
 * destination hours up to [rowEnd], skipping those closer than [MinTickGap] minutes to the move.
 */
fun moveDayTicks(
    move: ClockChange,
    rowEnd: Int,
): List<Pair<Int, String>> {
    val seam = move.atMinute
    // The search starts one minute past the seam so the seam's own tick is not repeated. With seam
    // 600 and a 30-minute shift, the first whole destination hour is at 630.
    val firstWhole = generateSequence(seam + 1) { it + 1 }.first { (it + move.shiftMinutes) % 60 == 0 }
    val whole = generateSequence(firstWhole) { it + 60 }
        .takeWhile { it <= rowEnd }
        .filter { it - seam >= MinTickGap }
    return (sequenceOf(seam) + whole).map { it to clockText(it + move.shiftMinutes) }.toList()
}

/**
 * The destination-zone strip for the day after the move: each whole hour of the
 * destination clock, placed by the move's shift.
 */
fun nextDayTicks(move: ClockChange): List<Pair<Int, String>> =
    (0..24).map { h -> h * 60 - move.shiftMinutes to clockText(h * 60) }.filter { it.first >= 0 }
