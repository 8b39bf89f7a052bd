package com.ralrazo.alarm

import com.ralrazo.models.ScheduledAlert

/**
 * Pure policy for arming alerts against an OS that caps how many can be live at
 * once.
 *
 * Two decisions:
 *  - [soonest] — the at-most-[cap] alerts worth arming, picked by nearest fire
 *    time.
 *  - [topUpAt] — when to wake to arm the next batch.
 *
 * Kept free of any platform API.
 */
object AlarmBudget {
    /**
     * How far ahead of the last armed alert to wake to re-arm the next batch.
     */
    const val TOP_UP_LEAD_MILLIS: Long = 60_000

    /**
     * The at-most-[cap] alerts to actually arm, nearest fire times first.
     *
     * A [cap] of `0` means nothing is armed.
     */
    fun soonest(
        candidates: List<ScheduledAlert>,
        cap: Int,
    ): List<ScheduledAlert> = candidates.sortedBy { it.triggerAtMillis }.take(cap)

    /**
     * The wall-clock time to wake and re-arm the next batch, or `null` when
     * there is nothing beyond what [chosen] covers — i.e. the cap was not hit,
     * so every remaining alert is already armed.
     */
    fun topUpAt(
        candidates: List<ScheduledAlert>,
        chosen: List<ScheduledAlert>,
    ): Long? {
        // Only sizes are compared, so chosen must be soonest's output for these same candidates.
        if (candidates.size <= chosen.size) return null
        // chosen comes sorted ascending, so its last entry is the latest armed alert: a trigger at
        // 3,600,000 wakes at 3,540,000. An empty chosen (cap 0) gives null, so nothing is woken.
        return (chosen.lastOrNull() ?: return null).triggerAtMillis - TOP_UP_LEAD_MILLIS
    }
}
