package com.ralrazo.ui.calendar

/**
 * The vertical time axis of one day, split into stretches where the clock
 * jumps. Positions here are *slots* (axis rows), minutes are clock moments.
 */
class ClockTimeline(
    private val stretches: List<Stretch>,
    val lengthMinutes: Int,
) {
    /**
     * A moment's slot is the moment plus its stretch's offset; clockAt never maps a slot back into
     * a moved stretch.
     */
    data class Stretch(val fromMinute: Int, val offset: Int, val moved: Boolean = false)

    /**
     * The slot where a clock moment lands. A moment in a moved stretch that
     * would land past the end of the axis lands at the start of the next
     * stretch instead.
     */
    fun startOf(minute: Int): Int {
        /**
         * This throws for a moment before the first stretch's fromMinute; every axis built below
         * starts at minute 0.
         */
        val index = stretches.indexOfLast { it.fromMinute <= minute }
        val stretch = stretches[index]
        val slot = minute + stretch.offset
        val next = stretches.getOrNull(index + 1)
        return if (stretch.moved && next != null && slot >= lengthMinutes) {
            next.fromMinute + next.offset
        } else slot
    }

    /** The slot where a moment ends; on a stretch boundary the earlier of both offsets is used. */
    fun endOf(minute: Int): Int {
        val index = stretches.indexOfLast { it.fromMinute <= minute }
        val slot = minute + stretches[index].offset
        // With the clock going back at 120 by 60, endOf(120) = min(180, 120) = 120, so a range
        // ending at the change stops before the repeated hour.
        return if (index > 0 && stretches[index].fromMinute == minute) {
            minOf(slot, minute + stretches[index - 1].offset)
        } else slot
    }

    /** Whether the moment falls in a moved stretch. */
    fun isMoved(minute: Int): Boolean = stretchAt(minute).moved

    /**
     * Whether the moment lies in a moved stretch that is followed by another
     * one and would land past the end of the axis.
     */
    fun isStoppedAtLine(minute: Int): Boolean {
        val index = stretches.indexOfLast { it.fromMinute <= minute }
        val stretch = stretches[index]
        return stretch.moved &&
            index + 1 < stretches.size &&
            minute + stretch.offset >= lengthMinutes
    }

    /** For a moment in a moved stretch the clock moment its slot shows, otherwise the moment itself. */
    fun movedClock(minute: Int): Int =
        if (isMoved(minute)) clockAt(startOf(minute)) else minute

    /** The slots a range of moments is drawn across; the end never lies before the start. */
    fun span(start: Int, end: Int): Pair<Int, Int> {
        // With the clock going forward at 120 by 60, span(150, 210) keeps its 60 minutes as (150,
        // 210), while span(60, 200) ends at endOf(200) = 140.
        val from = startOf(start)
        // a range starting in a moved stretch keeps its length
        val upTo = if (isMoved(start)) from + (end - start)
        else maxOf(from, endOf(end))
        return from to upTo
    }

    /**
     * The clock moment a slot shows, taken from the unmoved stretch that
     * covers it.
     */
    fun clockAt(position: Int): Int {
        // Later stretches are tried first, so where two unmoved stretches both fit the slot, the
        // later one wins.
        for (index in stretches.indices.reversed()) {
            val stretch = stretches[index]
            if (stretch.moved) continue
            val minute = position - stretch.offset
            // The last stretch is open-ended.
            val next = stretches.getOrNull(index + 1)?.fromMinute ?: Int.MAX_VALUE
            if (minute in stretch.fromMinute until next) return minute
        }
        // otherwise the first unmoved stretch that begins past the slot, or the last one
        return position - (stretches.firstOrNull { !it.moved && it.fromMinute + it.offset > position }
            ?: stretches.last()).offset
    }

    /**
     * last throws when no stretch begins at or before the moment.
     */
    private fun stretchAt(minute: Int) = stretches.last { it.fromMinute <= minute }

    companion object {
        /**
         * One unshifted stretch over 1440 minutes, for a day without a clock change.
         */
        val Plain = ClockTimeline(listOf(Stretch(0, 0)), 1440)

        /** The axis of a day with a clock change, grown or shrunk by it; plain without one */
        fun trueLength(change: ClockChange?): ClockTimeline {
            if (change == null) return Plain
            val at = change.atMinute
            val by = change.amount
            // Forward at 120 by 60: moments 120 to 179 stay put as moved, 180 lands at slot 120,
            // and the axis is 1380 long. Back: 180 lands at slot 240 on a 1500 axis.
            return if (change.goesBack) ClockTimeline(
                stretches = listOf(Stretch(0, 0), Stretch(at, by)),
                lengthMinutes = 1440 + by,
            ) else ClockTimeline(
                stretches = listOf(Stretch(0, 0), Stretch(at, 0, moved = true), Stretch(at + by, -by)),
                lengthMinutes = 1440 - by,
            )
        }

        /** The axis grown by the change, shifted from the change's amount before it */
        internal fun besideExtraTime(change: ClockChange): ClockTimeline {
            val by = change.amount
            // At 120 by 60 the shift starts at minute 60, which lands at slot 120.
            return ClockTimeline(
                stretches = listOf(Stretch(0, 0), Stretch(change.atMinute - by, by)),
                lengthMinutes = 1440 + by,
            )
        }

        /** A day-long axis where the skipped time is a moved stretch */
        internal fun skippingTime(change: ClockChange): ClockTimeline
            = ClockTimeline(
                stretches = listOf(Stretch(0, 0), Stretch(change.atMinute, change.amount, moved = true), Stretch(change.atMinute + change.amount, 0)),
                lengthMinutes = 1440,
            )
    }
}
