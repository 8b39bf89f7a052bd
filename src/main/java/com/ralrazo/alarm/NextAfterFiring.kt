package com.ralrazo.alarm

import com.ralrazo.models.ScheduledAlert

const val RING_LATE_LIMIT_MS = 10 * 60_000L // ten minutes

/**
 * After an alert fired at [firedAt]: arm the next one after it, ring it late
 * if it was missed by at most [RING_LATE_LIMIT_MS], else arm the next one
 * after now.
 */
fun nextAfterFiring(
    firedAt: Long?,
    nowMillis: Long,
    nextFrom: (Long) -> ScheduledAlert?,
): NextStep {
    val afterNow = { nextFrom(nowMillis + 1)?.let { NextStep.Arm(it) } ?: NextStep.Nothing }
    if (firedAt == null) return afterNow()
    // Searching from firedAt + 1 keeps the alert that just fired from being returned again.
    val next = nextFrom(firedAt + 1) ?: return afterNow()
    if (next.triggerAtMillis > nowMillis) return NextStep.Arm(next)
    // The limit is inclusive: exactly ten minutes late still rings; one millisecond more skips
    // ahead.
    if (nowMillis - next.triggerAtMillis <= RING_LATE_LIMIT_MS) return NextStep.RingLate(next)
    return afterNow() // missed by too much: skip to the next one after now
}
