package com.ralrazo.ui.components.inputs

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.roundToInt
import kotlinx.datetime.LocalTime

internal const val DialSize = 214f
internal val Face = DialSize / 2f
internal val Outer = 84.42969f
internal val Inner = 57.679688f
internal val HubRadius = 3.34375f

// Twin dial: spread between the repeated hour's two passes.
internal const val TwinSpread = 1f / 3f

internal val Innermost = 30.929688f

internal val DayHourLabels = (0..23).toList()

internal val AmHourLabels = (0..11).toList()

internal val PmHourLabels = (12..23).toList()

// Angle in degrees clockwise from twelve o'clock, in [0, 360).
internal fun dialAngle(dx: Float, dy: Float): Float {
    // With y growing downward, straight up gives -90 + 90 = 0 and straight right gives 90.
    val degrees = atan2(dy, dx) * 180f / PI.toFloat() + 90f
    return if (degrees < 0f) degrees + 360f else degrees
}

/**
 * The modulo folds angles that round up to 60 back to 0. For example, 357 / 6 = 59.5, which rounds
 * to 60.
 */
internal fun minuteAt(angle: Float): Int = (angle / 6f).roundToInt() % 60

internal fun buildSequence(
    labels: List<Int>,
    ambiguous: Set<Int>,
    missing: Set<Int>,
): List<RingEntry> {
    val out = mutableListOf<RingEntry>()
    var pendingGap = false
    var idx = 0
    while (idx < labels.size) {
        val l = labels[idx]
        when {
            l in missing -> {
                // Missing labels are dropped and flagged on the next emitted entry. A trailing
                // missing run leaves no marker.
                pendingGap = true
                idx++
            }
            l in ambiguous -> {
                val block = mutableListOf(l)
                var j = idx + 1
                while (j < labels.size && labels[j] in ambiguous) {
                    block += labels[j]
                    j++
                }
                // Only the first entry of the run inherits a pending gap; the Second passes never
                // do.
                block.forEachIndexed { k, v ->
                    out += RingEntry(v, RepeatedHourPass.First, gapBefore = pendingGap && k == 0)
                }
                block.forEach { v -> out += RingEntry(v, RepeatedHourPass.Second, gapBefore = false) }
                pendingGap = false
                idx = j
            }
            else -> {
                out += RingEntry(l, pass = null, gapBefore = pendingGap)
                pendingGap = false
                idx++
            }
        }
    }
    return out
}

internal fun hourLabelsFor(mode: ClockMode): List<Int> = when (mode) {
    ClockMode.TwentyFour -> DayHourLabels
    ClockMode.AM -> AmHourLabels
    ClockMode.PM -> PmHourLabels
}

internal fun buildHourSequence(
    mode: ClockMode,
    ambiguousHours: Set<Int>,
    fullyMissingHours: Set<Int>,
): List<RingEntry> {
    val labels = hourLabelsFor(mode)
    val labelSet = labels.toSet()
    // Intersecting with the mode's labels keeps hours from the other half of the day from marking
    // gaps or twins.
    return buildSequence(labels, ambiguousHours.intersect(labelSet), fullyMissingHours.intersect(labelSet))
}

internal val DialSlot.value: Int
    get() = when (this) {
        is DialSlot.Single -> entry.value
        is DialSlot.Twin -> first.value
    }

// The repeated hour's passes are adjacent in the sequence; pair them into one slot.
internal fun toDialSlots(sequence: List<RingEntry>): List<DialSlot> {
    val out = mutableListOf<DialSlot>()
    var i = 0
    while (i < sequence.size) {
        val e = sequence[i]
        val next = sequence.getOrNull(i + 1)
        // A run of two or more repeated labels comes out as all First passes, then all Second
        // passes. So only a single repeated label has its Second directly after its First and
        // pairs into a twin; longer runs stay single slots.
        if (e.pass == RepeatedHourPass.First &&
            next?.pass == RepeatedHourPass.Second &&
            next.value == e.value
        ) {
            out += DialSlot.Twin(e, next)
            i += 2
        } else {
            out += DialSlot.Single(e)
            i++
        }
    }
    return out
}

// Chunks the day into rings of at most twelve, counted in slots: a twin hour
// is one slot no matter where it falls, so it can never strand one of its
// passes on a ring alone.
internal fun chunkIntoRings(sequence: List<RingEntry>): List<List<DialSlot>> {
    val slots = toDialSlots(sequence)
    // 24 slots make two rings of 12; a twin leaves 23 slots, so 12 + 11.
    return if (slots.isEmpty()) emptyList() else slots.chunked(12)
}

internal fun radiusForRing(ringIndex: Int): Float = when (ringIndex) {
    0 -> Outer
    1 -> Inner
    else -> Innermost
}

internal fun ringIndexForDistance(dist: Float, ringCount: Int): Int {
    if (ringCount <= 1) return 0
    for (k in 0 until ringCount - 1) {
        // Boundaries are midpoints between ring radii. Ring 0 wins from about 71.05 outward, ring
        // 1 from about 44.30.
        val mid = (radiusForRing(k) + radiusForRing(k + 1)) / 2f
        if (dist >= mid) return k
    }
    return ringCount - 1
}

internal fun buildMinuteSequence(
    hour: Int,
    pass: RepeatedHourPass?,
    atMinute: Int,
    repeatedWindow: IntRange?,
    missingWindow: IntRange?,
): List<RingEntry> {
    val allMinutes = (0..59).toList()
    if (repeatedWindow != null && pass != null) {
        val hs = hour * 60
        val hourRange = if (pass == RepeatedHourPass.First) {
            // First pass ends just before atMinute. With hour 1 and atMinute 90, hs is 60 and the
            // range is 0..29.
            val hi = (atMinute - 1 - hs).coerceAtMost(59)
            0..hi
        } else {
            // Second pass starts at the window start. A window beginning at 90 gives 30..59 for
            // hour 1.
            val lo = (repeatedWindow.first - hs).coerceAtLeast(0)
            lo..59
        }
        // Repeated-hour minutes never carry gap markers, even if missingWindow is also set.
        return allMinutes.filter { it in hourRange }.map { RingEntry(it, pass, gapBefore = false) }
    }
    val missing = minutesOverlapping(hour, missingWindow)?.toSet() ?: emptySet()
    return buildSequence(allMinutes, emptySet(), missing)
}

internal fun isMinuteLabel(minute: Int): Boolean = minute % 5 == 0

internal fun offsetSideAt(
    minuteOfDay: Int,
    pass: RepeatedHourPass?,
    repeatedWindow: IntRange?,
    missingWindow: IntRange?,
): OffsetSide? = when {
    // An explicit pass decides the side before either window is consulted.
    pass == RepeatedHourPass.First -> OffsetSide.Origin
    pass == RepeatedHourPass.Second -> OffsetSide.Destination
    repeatedWindow != null -> if (minuteOfDay < repeatedWindow.first) OffsetSide.Origin else OffsetSide.Destination
    missingWindow != null -> when {
        minuteOfDay < missingWindow.first -> OffsetSide.Origin
        minuteOfDay > missingWindow.last -> OffsetSide.Destination
        else -> null
    }
    else -> null
}

internal fun ringPosition(index: Int, entryCount: Int): Float =
    if (entryCount == 0) 0f else index.toFloat() * 12f / entryCount.toFloat()

// Angle -> absolute entry-list index. Positions are anchored proportionally, so
// step and entry count must move together.
internal fun ringIndexAt(angle: Float, entryCount: Int): Int {
    if (entryCount == 0) return 0
    val step = 360f / entryCount
    // The mod wraps rounding past the last entry. With 60 entries, 357° gives 59.5, which rounds
    // to 60 and wraps to 0.
    return (angle / step).roundToInt().mod(entryCount)
}

// Hours whose [h:00, h:59] boundary range overlaps the given minute window.
internal fun hoursOverlapping(window: IntRange): Set<Int> =
    (window.first / 60..window.last / 60).toSet()

// Hours whose entire [h:00, h:59] range is inside the given minute window.
internal fun hoursFullyWithin(window: IntRange): Set<Int> =
    (0..23).filter { h -> h * 60 in window && (h * 60 + 59) in window }.toSet()

// The slice of `hour`'s minutes inside `window`; null when they don't meet.
internal fun minutesOverlapping(hour: Int, window: IntRange?): IntRange? {
    window ?: return null
    val lo = (window.first - hour * 60).coerceAtLeast(0)
    val hi = (window.last - hour * 60).coerceAtMost(59)
    // Hour 2 with window 100..130 gives 0..10.
    return if (lo <= hi) lo..hi else null
}

// Field text for an epoch hour: 24-hour shows the hour itself, otherwise
// the 12-hour face value.
internal fun hourFieldText(hour: Int, mode: ClockMode): String = twoDigits(
    when (mode) {
        ClockMode.TwentyFour -> hour
        else -> (hour % 12)
            .let { if (it == 0) 12 else it }
    },
)

// Epoch hour for typed field text under the active format, clamped into the
// range the dial can show (12-hour typing stays within its half of the day).
internal fun typedHour(typed: Int, mode: ClockMode): Int = when (mode) {
    ClockMode.TwentyFour -> typed.coerceIn(0, 23)
    // Typed 12 maps to hour 0 in AM and 12 in PM; typed 0 is raised to 1 first.
    ClockMode.AM -> typed.coerceIn(1, 12) % 12
    ClockMode.PM -> 12 + typed.coerceIn(1, 12) % 12
}

// Epoch hour mapped onto the half of the day the mode shows.
internal fun hourInMode(hour: Int, mode: ClockMode): Int = when (mode) {
    ClockMode.TwentyFour -> hour
    ClockMode.AM -> hour % 12
    ClockMode.PM -> 12 + hour % 12
}

// An end before the start falls on the next day.
internal fun earliestEndOffset(end: LocalTime, start: LocalTime): Int =
    if (end < start) 1 else 0

internal fun leastEndOffset(end: LocalTime, start: LocalTime?): Int =
    start?.let { earliestEndOffset(end, it) } ?: Int.MIN_VALUE

// The chosen offset, raised to the least valid one.
internal fun shownEndOffset(chosen: Int, least: Int): Int =
    chosen.coerceAtLeast(least)

internal fun dayOffsetLabel(offset: Int): String = when {
    offset == 0 -> "Same Day"
    offset == 1 -> "+1 Day"
    offset > 1 -> "+$offset Days"
    offset == -1 -> "−1 Day"
    else -> "−${-offset} Days"
}
