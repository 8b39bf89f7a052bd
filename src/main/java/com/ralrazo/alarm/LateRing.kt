package com.ralrazo.alarm

/**
 * Holds the time the alarm was due.
 */
data class LateRing(val dueAtMillis: Long)
