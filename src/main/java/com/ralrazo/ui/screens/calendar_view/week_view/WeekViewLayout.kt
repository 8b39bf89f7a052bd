package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventSeries
import com.ralrazo.models.isPointInTime
import com.ralrazo.models.time
import com.ralrazo.ui.calendar.ClockTimeline
import com.ralrazo.ui.calendar.clockText
import com.ralrazo.ui.screens.calendar_view.formatEventTimeRange

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.daysUntil

private val MaxTabWidth = 160.dp

/**
 * Least room, in dp, a gap in another lane must offer before a label that
 * doesn't fit its title there is moved into it anyway.
 */
private const val MinElsewhereRoom = 48f

/**
 * Time range label; starts at the moved-to time when the instance was moved.
 */
val EventLayout.timeRangeText: String
    get() = movedToMinute?.let { start ->
        "${clockText(start)} – ${clockText(start + event.event.duration.toTotalMinutes())}"
    } ?: formatEventTimeRange(event)

/**
 * Start time label (e.g. "08:00"); the moved-to time when the instance was moved.
 */
val EventLayout.startTimeText: String
    get() = movedToMinute?.let { clockText(it) } ?: formatStartTime(event)

/**
 * The part of one instance that lies within [date], placed on [timeline].
 */
private fun daySlice(
    event: EventInstance,
    date: LocalDate,
    timeline: ClockTimeline,
    markMoved: Boolean,
): DaySlice {
    // Minutes from the occurrence day's midnight to this day's midnight. For example, an instance
    // at 23:00 lasting 120 minutes gives, on the next day, 1440, so start 1380 clamps to 0 and end
    // 1500 becomes 60.
    val dayStartMinute = event.occurrenceDate.daysUntil(date) * 24 * 60
    val startAbs = event.time.hour * 60 + event.time.minute
    // Instances shorter than 15 minutes, including zero-length ones, are widened to 15 so they
    // still get a visible block.
    val endAbs = startAbs + event.duration.toTotalMinutes().coerceAtLeast(15)
    val startInDay = (startAbs - dayStartMinute).coerceIn(0, 24 * 60)
    val endInDay = (endAbs - dayStartMinute).coerceIn(0, 24 * 60)
    val (startMin, endMin) = timeline.span(startInDay, endInDay)
    // Only the slice that holds the real start is marked as moved; slices continuing from an
    // earlier day never are.
    val moveStart = startInDay.takeIf { markMoved && startAbs >= dayStartMinute && timeline.isMoved(it) }
    return DaySlice(
        event = event,
        startHour = startMin / 60f,
        endHour = endMin / 60f,
        continuesBefore = startAbs - dayStartMinute < 0,
        continuesAfter = endAbs - dayStartMinute > 24 * 60,
        movedFromMinute = moveStart,
        movedToMinute = moveStart?.let(timeline::movedClock),
        stoppedAtLine = moveStart != null && timeline.isStoppedAtLine(moveStart),
    )
}

/**
 * Lays out one day's events. All-day instances go to the band; timed instances
 * are sliced to the day and packed into lanes, where point-in-time items
 * reserve no lane. Lane count determines the row height.
 *
 * [hourWidth] is the width of one timeline hour and [timeline] places the
 * instances on the axis. When [markMoved] is set, moved instances are marked.
 */
fun computeDayLayout(
    events: List<EventInstance>,
    date: LocalDate,
    hourWidth: Dp = com.ralrazo.ui.screens.calendar_view.week_view.hourWidth,
    timeline: ClockTimeline = ClockTimeline.Plain,
    axisHours: Float = 24f,
    markMoved: Boolean = false,
): DayLayout {
    val allDay = events.filter { it.allDay }
    val timedEvents = events.filter { !it.allDay }

    val timed = timedEvents
        .map { daySlice(it, date, timeline, markMoved) }
        .filter { it.endHour > it.startHour }
        // Stopped items become a tab that ends where they start.
        .hookStoppedOnTheLine(hourWidth)
        .sortedBy { it.startHour }
        .toMutableList()

    val bandHeight = if (allDay.isEmpty()) 0f else AllDayEventBandHeight.value
    val pointKinds = timed.map { it.event.event.kind.isPointInTime }

    // packLanes may replace stopped slices in timed with moved, initial-only ones. Everything
    // below reads the replaced slices, which need not be sorted by start any more.
    val laneOf = packLanes(timed, pointKinds)

    // Point blocks sit in lane 0, so a day with only point items still counts one lane; only an
    // empty day gives 0.
    val laneCount = (laneOf.maxOrNull() ?: -1) + 1
    // Lanes stack at laneHeight each, but the row is never shorter than defaultRowHeight.
    val timedSectionHeight = if (laneCount == 0) DefaultRowHeight
    else maxOf(DefaultRowHeight, LaneHeight * laneCount)
    val totalRowHeight = if (allDay.isEmpty()) timedSectionHeight.value else timedSectionHeight.value + bandHeight

    // A block is an overlay when it overlaps another non-point block.
    // Point-in-time blocks are never overlays.
    val blocks = timed.indices.map { i ->
        if (pointKinds[i]) return@map timed[i] to false
        val overlay = timed.indices.any {
            it != i && !pointKinds[it] && timed[it].startHour < timed[i].endHour &&
                    timed[it].endHour > timed[i].startHour
        }
        timed[i] to overlay
    }
    val overlaps = blocks.map { it.second }

    val eventLayouts = blocks.mapIndexed { i, (block, overlay) ->
        val bounds = labelBounds(i, timed, laneOf, pointKinds, overlaps, axisHours)
        // Point blocks ignore their neighbours and may label across the whole axis.
        val previousEndHour = if (pointKinds[i]) 0f else bounds.first
        val nextStartHour = if (pointKinds[i]) axisHours else bounds.second
        val own = if (block.initialOnly) LabelMode.Initial else computeLabelMode(
            event = block.event,
            startHour = block.startHour,
            endHour = block.endHour,
            hasOverlap = overlay,
            previousEndHour = previousEndHour,
            nextStartHour = nextStartHour,
            hourWidth = hourWidth,
        )
        // A label that would only show its initial may move to a gap in another
        // lane; blocks drawn as an initial only stay as they are.
        val elsewhere =
            if (own == LabelMode.Initial && !overlay && laneCount >= 2 && !pointKinds[i] && !block.initialOnly) {
                spillInAnotherLane(i, timed, laneOf, pointKinds, laneCount, axisHours, hourWidth)
            } else null
        EventLayout(
            event = block.event,
            lane = laneOf[i],
            startHour = block.startHour,
            endHour = block.endHour,
            labelMode = elsewhere?.mode ?: own,
            prevEndHour = elsewhere?.prevEndHour ?: previousEndHour,
            nextStartHour = elsewhere?.nextStartHour ?: nextStartHour,
            hasOverlap = overlay,
            continuesBefore = block.continuesBefore,
            continuesAfter = block.continuesAfter,
            movedFromMinute = block.movedFromMinute,
            movedToMinute = block.movedToMinute,
            stoppedAtLine = block.stoppedAtLine,
            labelLane = elsewhere?.lane,
        )
    }

    return DayLayout(allDay, eventLayouts, laneCount, bandHeight, totalRowHeight)
}

/**
 * Turns each stopped block into a tab of [stoppedTabWidth] that ends at its
 * start.
 */
private fun List<DaySlice>.hookStoppedOnTheLine(hourWidth: Dp): List<DaySlice> =
    map { ev ->
        if (!ev.stoppedAtLine) return@map ev
        // Tab width in hours. For example, a 10-character name gives 124 dp, which at 60 dp per
        // hour is about 2.07 h; the start is clamped at 0.
        val tabHours = com.ralrazo.ui.screens.calendar_view.week_view.stoppedTabWidth(ev.event) / hourWidth.value
        ev.copy(startHour = (ev.startHour - tabHours).coerceAtLeast(0f), endHour = ev.startHour)
    }

/**
 * Width, in dp, of a stopped instance's tab: its name plus padding, capped at
 * [MaxTabWidth].
 */
fun stoppedTabWidth(event: EventInstance): Float {
    // The name is estimated at 8 dp per character plus 22 dp on each side. For example, 20
    // characters give 204 dp, capped to 160.
    val padding = 22.dp * 2
    val estimated = 8f * event.composedName.length + padding.value
    return estimated.dp.coerceAtMost(MaxTabWidth).value
}

/**
 * Packs timed non-point blocks into lanes; point blocks reserve none.
 */
private fun packLanes(timed: MutableList<DaySlice>, pointKinds: List<Boolean>): List<Int> {
    val laneOf = IntArray(timed.size)
    val laneFreeUntil = ArrayList<MutableList<Int>>()
    fun freeIn(lane: Int, slice: DaySlice) = laneFreeUntil[lane].none {
        timed[it].startHour < slice.endHour && timed[it].endHour > slice.startHour
    }
    fun place(i: Int, allowNewLane: Boolean): Boolean {
        val slice = timed[i]
        // With no lanes yet, even a call that may not open a lane opens lane 0, so a lone stopped
        // block always gets placed.
        val lane = laneFreeUntil.indices.firstOrNull { freeIn(it, slice) } ?: run {
            if (!allowNewLane && laneFreeUntil.isNotEmpty()) return false
            laneFreeUntil.add(ArrayList())
            laneFreeUntil.lastIndex
        }
        laneFreeUntil[lane].add(i)
        laneOf[i] = lane
        return true
    }

    // Blocks that aren't stopped pack first and may open new lanes. Stopped
    // blocks then take free room in existing lanes; one that fits nowhere is
    // moved to just after its end, drawn as an initial only, and packed again.
    timed.indices.filter { !pointKinds[it] && !timed[it].stoppedAtLine }
        .forEach { place(it, allowNewLane = true) }
    timed.indices.filter { !pointKinds[it] && timed[it].stoppedAtLine }
        .forEach { i ->
            if (!place(i, allowNewLane = false)) {
                val stopped = timed[i]
                // The duration, at least 15 minutes, in hours. For example, 30 minutes gives a 0.5
                // h block starting where the tab ended, at the original start.
                val period = stopped.event.duration.toTotalMinutes().coerceAtLeast(15) / 60f
                timed[i] = stopped.copy(
                    startHour = stopped.endHour,
                    endHour = stopped.endHour + period,
                    stoppedAtLine = false,
                    initialOnly = true,
                )
                // Allowed to open a lane, so this placement always succeeds.
                place(i, allowNewLane = true)
            }
        }
    // Point blocks are never placed and keep lane 0 from the zeroed array.
    return laneOf.toList()
}

/**
 * Room, in dp, for a label to spill into a free gap [hours] long, after the
 * spill padding.
 */
fun spillRoom(hours: Float, hourWidth: Dp): Float =
    (hours * hourWidth.value - 2 * EventInset.value).coerceAtLeast(0f)

/**
 * End of the nearest block before and start of the nearest block after the
 * block at [idx] that bound its label.
 */
private fun labelBounds(
    idx: Int,
    timed: List<DaySlice>,
    laneOf: List<Int>,
    isPoint: List<Boolean>,
    overlaps: List<Boolean>,
    axisHours: Float,
): Pair<Float, Float> {
    val slice = timed[idx]
    // Overlapping blocks only bound each other's labels within the same lane.
    fun level(j: Int) =
        j != idx && !isPoint[j] && (!overlaps[idx] || !overlaps[j] || laneOf[j] == laneOf[idx])

    // The 0.001 h tolerance lets blocks that touch count as neighbours despite float error. With
    // no neighbour the bounds fall back to 0 and axisHours.
    val before = timed.indices
        .filter { level(it) && timed[it].endHour <= slice.startHour + 0.001f }
        .maxOfOrNull { timed[it].endHour } ?: 0f
    val after = timed.indices
        .filter { level(it) && timed[it].startHour >= slice.endHour - 0.001f }
        .minOfOrNull { timed[it].startHour } ?: axisHours
    return before to after
}

/**
 * Label mode from the block's width and the free room on either side of it.
 */
private fun computeLabelMode(
    event: EventInstance,
    startHour: Float,
    endHour: Float,
    hasOverlap: Boolean,
    previousEndHour: Float,
    nextStartHour: Float,
    hourWidth: Dp,
): LabelMode {
    // Block width keeps 8 dp of inset. A title is estimated at 7 dp per character plus 16. For
    // example, 10 characters need 86 dp, while 1.5 h at 60 dp leaves 82 dp.
    val blockWidthDp = (endHour - startHour) * hourWidth.value - 8f
    val titleWidthDp = 7f * event.composedName.length + 16
    val timeWidthDp = 7f * formatEventTimeRange(event).length + 16
    val rightSpillDp = spillRoom(nextStartHour - endHour, hourWidth)
    val leftSpillDp = spillRoom(startHour - previousEndHour, hourWidth)
    return resolveLabelMode(
        blockWidth = blockWidthDp,
        titleWidth = titleWidthDp,
        timeWidth = timeWidthDp,
        hasOverlap = hasOverlap,
        rightSpillDp = rightSpillDp,
        leftSpillDp = leftSpillDp,
    )
}

fun resolveLabelMode(
    blockWidth: Float,
    titleWidth: Float,
    timeWidth: Float,
    hasOverlap: Boolean,
    rightSpillDp: Float,
    leftSpillDp: Float,
): LabelMode {
    // Overlays show title and time side by side; others stack them.
    val fullLabelWidth = if (hasOverlap) titleWidth + timeWidth + 16f else maxOf(titleWidth, timeWidth)
    // Checked in order: the full label, then the title alone, then spilling right before left.
    // Each spill needs at least 20 dp.
    return when {
        blockWidth >= fullLabelWidth -> LabelMode.Full
        blockWidth >= titleWidth -> LabelMode.TitleOnly
        rightSpillDp >= 20f -> LabelMode.SpillRight
        leftSpillDp >= 20f -> LabelMode.SpillLeft
        else -> LabelMode.Initial
    }
}

/**
 * Looks for a gap in another lane to spill the label into: the first side whose
 * room holds the title, else the side with the most room if it has at least
 * [MinElsewhereRoom].
 */
private fun spillInAnotherLane(
    idx: Int,
    timed: List<DaySlice>,
    laneOf: List<Int>,
    pointKinds: List<Boolean>,
    laneCount: Int,
    axisHours: Float,
    hourWidth: Dp,
): LabelElsewhere? {
    val slice = timed[idx]
    // Blocks that overlap nothing fill the full row height and so stand in
    // every lane.
    val free = timed.indices.map { i ->
        !pointKinds[i] && timed.indices.none {
            it != i && !pointKinds[it] && timed[it].startHour < timed[i].endHour &&
                    timed[it].endHour > timed[i].startHour
        }
    }
    fun stands(i: Int, lane: Int) =
        i != idx && !pointKinds[i] && (free[i] || laneOf[i] == lane)

    fun bounds(lane: Int): Pair<Float, Float> {
        val prev = timed.indices
            .filter { stands(it, lane) && timed[it].endHour <= slice.startHour + 0.001f }
            .maxOfOrNull { timed[it].endHour } ?: 0f
        val next = timed.indices
            .filter { stands(it, lane) && timed[it].startHour >= slice.endHour - 0.001f }
            .minOfOrNull { timed[it].startHour } ?: axisHours
        return prev to next
    }

    val titleDp = 7f * slice.event.composedName.length + 16

    // Options run lane by lane, right before left, so firstOrNull prefers low lanes and the right
    // side. The block's own lane is included.
    val options = (0 until laneCount).flatMap { lane ->
        val (prevEnd, nextStart) = bounds(lane)
        listOf(
            LabelElsewhere(lane, LabelMode.SpillRight, prevEnd, nextStart) to
                    spillRoom(nextStart - slice.endHour, hourWidth),
            LabelElsewhere(lane, LabelMode.SpillLeft, prevEnd, nextStart) to
                    spillRoom(slice.startHour - prevEnd, hourWidth),
        )
    }
    options.firstOrNull { it.second >= titleDp }?.let { return it.first }
    // On a tie, maxByOrNull keeps the first option, again the lowest lane and the right side.
    options.maxByOrNull { it.second }
        // No gap holds the whole title: take the roomiest one if it is wide enough.
        ?.takeIf { it.second >= MinElsewhereRoom }
        ?.let { return it.first }
    return null
}

/**
 * Positions session pills inside a parent block spanning [parentStart] to
 * [parentEnd] hours and [blockWidth] wide.
 */
fun buildSessionPillLayouts(
    sessions: List<EventInstance>,
    parentStart: Float,
    parentEnd: Float,
    blockWidth: Dp,
): List<SessionPillLayout> {
    // The span is floored at 0.01 h so a zero-length parent doesn't divide by zero.
    val perHour = (blockWidth.value / (parentEnd - parentStart).coerceAtLeast(0.01f)).dp
    val ranges = sessions.map { session ->
        val start = session.time.hour + session.time.minute / 60f
        val end = start + session.duration.toTotalMinutes().coerceAtLeast(15) / 60f
        start to end
    }
    return sessions.mapIndexed { i, session ->
        val (start, end) = ranges[i]
        // Sessions starting before the parent are pinned at its left edge. Their end is not
        // clamped.
        val offset = ((start - parentStart) * perHour.value).coerceAtLeast(0f).dp
        val width = pillWidthForDuration(session.duration, perHour)
        val overlap = ranges.indices.any { j ->
            j != i && ranges[j].first < end && ranges[j].second > start
        }
        SessionPillLayout(session, perHour, offset, width, overlap)
    }
}

fun estimateLabelWidth(textLength: Int, padding: Dp): Dp =
    (7f * textLength).dp + padding

fun shortBandTitleSide(
    blockWidth: Dp,
    pillsRightEdge: Dp,
    titleWidth: Dp,
    padding: Dp,
): ShortBandTitleSide {
    val rightSpare = blockWidth - pillsRightEdge
    val needed = titleWidth + padding * 2
    // The title goes right only when the room past the pills holds it plus padding on both sides;
    // otherwise it goes left.
    return if (rightSpare >= needed) ShortBandTitleSide.Right else ShortBandTitleSide.Left
}

fun stickyTextStart(
    scrollOffsetDp: Dp,
    itemLeft: Dp,
    itemWidth: Dp,
    labelWidth: Dp,
    naturalPadding: Dp,
): Dp {
    val viewportInItem = (scrollOffsetDp - itemLeft).coerceAtLeast(0.dp)
    // Floored at the padding, so coerceIn below always has max ≥ min. A label wider than the item
    // stays at the padding.
    val maxStart = (itemWidth - labelWidth - naturalPadding).coerceAtLeast(naturalPadding)
    // For example, scroll 100, left 40, width 200, label 80 and padding 8 give a start of 68,
    // within the range 8 to 112.
    return (viewportInItem + naturalPadding).coerceIn(naturalPadding, maxStart)
}

fun resolveEventLabelDisplay(
    titleWidthPx: Int,
    startTimeWidthPx: Int,
    fullRangeWidthPx: Int,
    availableWidthPx: Int,
    gapPx: Int,
): EventLabelDisplay = when {
    // Prefers the full range, then the start time. The title is always kept, even when it alone
    // overflows.
    titleWidthPx + gapPx + fullRangeWidthPx <= availableWidthPx -> EventLabelDisplay.TitleAndFullRange
    titleWidthPx + gapPx + startTimeWidthPx <= availableWidthPx -> EventLabelDisplay.TitleAndStart
    else -> EventLabelDisplay.TitleOnly
}

fun formatStartTime(event: EventSeries): String = formatStartTime(event.time)

fun formatStartTime(instance: EventInstance): String = formatStartTime(instance.time)

/**
 * Zero-padded 24-hour HH:mm, such as "08:05".
 */
private fun formatStartTime(time: LocalTime): String =
    "${time.hour.toString().padStart(2, '0')}:${time.minute.toString().padStart(2, '0')}"
