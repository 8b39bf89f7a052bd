package com.ralrazo.ui.new_event

import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.data_classes.plusDuration
import com.ralrazo.models.DateTimeAnchor
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus

/** Pure math for the time fields.
 *
 *  Calls given a start date resolve the end through its anchors and the
 *  time zone; calls without a date work on wall-clock times alone. */
object TimeSync {

    /** Start moved to [newStart]; [currentDuration] is held as the span. */
    fun onStartTimeChanged(
        newStart: LocalTime,
        currentDuration: Duration,
        startDate: LocalDate? = null,
        startAnchor: DateTimeAnchor? = null,
        timeZone: TimeZone? = null,
    ): TimeSyncResult {
        // Without a date the end is plain wall-clock addition, so no end anchor is returned.
        if (startDate == null) {
            val end = newStart.plusDuration(currentDuration)
            return TimeSyncResult(newStart, currentDuration, end.time, end.daysOffset)
        }
        // The end anchor here comes from the resolution, not from the caller.
        val end = resolveEndpoint(startDate, newStart, startAnchor, currentDuration, timeZone)
        return TimeSyncResult(newStart, currentDuration, end.time, end.daysOffset, end.anchor)
    }

    /**
     * The day offset a chosen end is stored with: an end earlier than [start]
     * that is marked as the next day is put back on the start's day; any other
     * offset is kept.
     */
    fun endOffsetAsChosen(endTime: LocalTime, daysOffset: Int, start: LocalTime): Int =
        if (daysOffset == 1 && endTime < start) 0 else daysOffset

    /**
     * End moved to [newEnd]; the duration is derived from the start and the
     * new end. An end on the start's day that is earlier than the start is
     * taken as the next day.
     */
    fun onEndTimeChanged(
        newEnd: TimeWithDays,
        currentStart: LocalTime,
        startDate: LocalDate? = null,
        startAnchor: DateTimeAnchor? = null,
        endAnchor: DateTimeAnchor? = null,
        timeZone: TimeZone? = null,
    ): TimeSyncResult {
        // Only an end strictly earlier than the start rolls over. Start 23:00 and end 01:00 at
        // offset 0 becomes 01:00 at offset 1. An end equal to the start stays on the same day,
        // giving a zero span.
        val adjusted = if (newEnd.daysOffset == 0 && newEnd.time < currentStart) {
            TimeWithDays(newEnd.time, daysOffset = 1)
        } else newEnd

        val derivedDuration = if (startDate == null) {
            durationBetween(currentStart, adjusted)
        } else {
            // Dating both ends lets the span be measured through the anchors and the zone rather
            // than as wall-clock difference.
            val endDate = startDate.plus(adjusted.daysOffset, DateTimeUnit.DAY)
            durationBetween(startDate, currentStart, startAnchor,
                endDate, adjusted.time, endAnchor, timeZone)
        }
        // The given end anchor is passed through unchanged.
        return TimeSyncResult(
            startTime = currentStart,
            duration = derivedDuration,
            endTime = adjusted.time,
            endDayOffset = adjusted.daysOffset,
            endAnchor = endAnchor,
        )
    }

    /** Explicit duration set by the user; recompute the end and rolled-over day. */
    fun onDurationChanged(
        newDuration: Duration,
        currentStart: LocalTime,
        startDate: LocalDate? = null,
        startAnchor: DateTimeAnchor? = null,
        timeZone: TimeZone? = null,
    ): TimeSyncResult {
        if (startDate == null) {
            val end = currentStart.plusDuration(newDuration)
            return TimeSyncResult(currentStart, newDuration, end.time, end.daysOffset)
        }
        val end = resolveEndpoint(startDate, currentStart, startAnchor, newDuration, timeZone)
        return TimeSyncResult(currentStart, newDuration, end.time, end.daysOffset, end.anchor)
    }

    /**
     * If a manually-pinned end (e.g. 10:00 PM) drifts past the moved-later start
     * (e.g. 11:00 PM), bump the end to the following day so the stored
     * representation (time + daysOffset) keeps the same meaning as before the
     * start moved. Touches only [endDayOffset]; never moves the wall-clock time.
     */
    fun adjustEndDayOffset(
        newStart: LocalTime,
        currentEndTime: LocalTime,
        currentEndDayOffset: Int,
    ): Pair<LocalTime, Int> {
        // Unlike onEndTimeChanged, an equal time also rolls over. End 22:00 at offset 0 with the
        // start moved to 23:00 gives offset 1. An offset already above 0 is never changed, and
        // none is ever lowered.
        val newDayOffset =
            if (newStart >= currentEndTime && currentEndDayOffset == 0) 1 else currentEndDayOffset
        return currentEndTime to newDayOffset
    }
}
