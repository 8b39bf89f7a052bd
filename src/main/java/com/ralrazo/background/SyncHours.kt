package com.ralrazo.background

/**
 * The daily hours background syncing is allowed to happen in, stored as minutes past midnight
 * from [from] to [until], at least [SHORTEST_MINUTES] apart.
 *
 * @property from first minute in which sync may run, past midnight.
 * @property until last minute by which sync may still be running, past midnight; at least
 *   [SHORTEST_MINUTES] after [from].
 */
data class SyncHours(val from: Int, val until: Int) {
    init {
        // copy() runs this check too, so each method below coerces before copying. Together these
        // give until ≥ 60 and from ≤ 1380, which keeps every coerceIn range below non-empty.
        require(from >= 0 && until <= MINUTES_PER_DAY && until - from >= SHORTEST_MINUTES) {
            "Not a sync window: $from to $until"
        }
    }

    /**
     * Whether [minuteOfDay] falls inside the window, allowing [graceMinutes] past its end.
     */
    fun covers(minuteOfDay: Int, graceMinutes: Int = 0): Boolean =
        minuteOfDay in from..until + graceMinutes

    /**
     * This window with its start dragged to [minute], snapped and held at least an hour before
     * the end.
     */
    fun draggingFrom(minute: Int): SyncHours =
        copy(from = snap(minute).coerceIn(0, until - SHORTEST_MINUTES))

    /**
     * This window with its end dragged to [minute], snapped, held at least an hour after the
     * start and no later than midnight.
     */
    fun draggingUntil(minute: Int): SyncHours =
        copy(until = snap(minute).coerceIn(from + SHORTEST_MINUTES, MINUTES_PER_DAY))

    /**
     * The window starting at [minute]; the end moves later where needed to keep an hour, up to
     * midnight, and the start is held at least an hour before that end.
     */
    fun startingAt(minute: Int): SyncHours {
        // E.g. for until 1380 and minute 1400: the ceiling is 1460, capped to 1440, and from is
        // held to 1380.
        val ceiling = maxOf(until, minute + SHORTEST_MINUTES).coerceAtMost(MINUTES_PER_DAY)
        return copy(from = minute.coerceIn(0, ceiling - SHORTEST_MINUTES), until = ceiling)
    }

    /**
     * The window ending at [minute], where `0` means midnight at the end of the day; the start
     * moves earlier where needed to keep an hour.
     */
    fun endingAt(minute: Int): SyncHours {
        // So an end picked as 00:00 is read as the end of the day, not its start.
        val end = if (minute == 0) MINUTES_PER_DAY else minute
        // E.g. minute 30 is raised to 60, and from becomes at most 0.
        val ceiling = end.coerceIn(SHORTEST_MINUTES, MINUTES_PER_DAY)
        return copy(from = minOf(from, ceiling - SHORTEST_MINUTES), until = ceiling)
    }

    /** [minute] rounded to the nearest multiple of [SNAP_MINUTES]. */
    private fun snap(minute: Int): Int {
        val half = SNAP_MINUTES
        // Adding half a step rounds to the nearest multiple, e.g. 475 becomes 480 and 464 becomes
        // 450.
        return ((minute + half / 2) / half) * half
    }

    companion object {
        /** The shortest a window can be, in minutes. */
        const val SHORTEST_MINUTES = 60

        /** Dragged ends land on multiples of this many minutes. */
        const val SNAP_MINUTES = 30

        /** The window used by default: 08:00 to 23:00. */
        val default = SyncHours(from = 8 * MINUTES_PER_HOUR, until = 23 * MINUTES_PER_HOUR)
    }
}
