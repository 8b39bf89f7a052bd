package com.ralrazo.ui.screens.base_event

/**
 * A live time-to-go readout, built from the gap between two date-times.
 */
data class Countdown(
    val segments: List<CountdownSegment>,
    val isOverdue: Boolean,
    val isDone: Boolean,
    /** True while the finest unit shown is seconds, so the readout changes every second. */
    val ticksEverySecond: Boolean,
) {
    /**
     * Done is checked before overdue, so a finished late deadline reads COMPLETED.
     */
    val caption: String
        get() = when {
            isDone -> "COMPLETED"
            isOverdue -> "OVERDUE"
            else -> "DUE IN"
        }
}
