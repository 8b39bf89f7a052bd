package com.ralrazo.alarm.template

/**
 * A span broken into whole days, leftover hours, leftover minutes, and leftover
 * seconds. [seconds] defaults to 0 for callers that do not supply it.
 */
data class DurationParts(
    val days: Long,
    val hours: Long,
    val minutes: Long,
    val seconds: Long = 0,
)
