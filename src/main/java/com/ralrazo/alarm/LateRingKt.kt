@file:JvmName("LateRingKt")

package com.ralrazo.alarm

/**
 * Null when put off, with no due time, or within the threshold: 120,000 ms late gives null,
 * 120,001 ms gives a LateRing.
 */
fun lateRingOf(
    dueAtMillis: Long,
    rangAtMillis: Long,
    putOff: Boolean,
): LateRing? {
    if (putOff) return null
    if (dueAtMillis <= 0L) return null // an alarm with no time has nothing to be late for
    return if (rangAtMillis - dueAtMillis > LATE_RING_THRESHOLD_MS) LateRing(dueAtMillis) else null
}

const val LATE_RING_THRESHOLD_MS: Long = 2 * 60 * 1000L
