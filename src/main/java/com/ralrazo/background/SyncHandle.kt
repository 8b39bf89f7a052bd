package com.ralrazo.background

import kotlin.math.abs

/** One of the two ends of a [SyncHours] window, as handles on a slider track. */
internal enum class SyncHandle {
    /**
     * When both ends are equally near, near() picks From, because minBy keeps the first entry with
     * the smallest distance.
     */
    From,
    Until,
    ;

    /** This end of [hours], as minute-of-day. */
    fun minuteIn(hours: SyncHours): Int = if (this == From) hours.from else hours.until

    /** [hours] with this end dragged to [toMinute]. */
    fun dragged(hours: SyncHours, toMinute: Int): SyncHours =
        if (this == From) hours.draggingFrom(toMinute) else hours.draggingUntil(toMinute)

    /**
     * E.g. for 08:00 to 23:00 and minute 900, From is 420 away and Until 480; with a reach of 30
     * the result is null.
     */
    companion object {
        /**
         * The end of [hours] closest to [minute], if it lies within [reachMinutes] of it;
         * otherwise `null`.
         */
        fun near(minute: Int, hours: SyncHours, reachMinutes: Int): SyncHandle? =
            entries
                .minBy { abs(it.minuteIn(hours) - minute) }
                .takeIf { abs(it.minuteIn(hours) - minute) <= reachMinutes }
    }
}
