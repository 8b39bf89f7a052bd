package com.ralrazo.ui.new_event

import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.models.DateTimeAnchor
import kotlinx.datetime.LocalTime

/** The full set of time fields after a sync step. */
data class TimeSyncResult(
    val startTime: LocalTime,
    val duration: Duration,
    val endTime: LocalTime,
    val endDayOffset: Int,
    /** The anchor the end is pinned to, if any. */
    val endAnchor: DateTimeAnchor? = null,
) {
    /**
     * Built on each read from endTime and endDayOffset, so it cannot disagree with them.
     */
    val endTimeWithDays: TimeWithDays get() = TimeWithDays(endTime, endDayOffset)
}
