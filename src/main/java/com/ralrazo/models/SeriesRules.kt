package com.ralrazo.models

import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.plusDuration
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalTime
import kotlinx.datetime.plus

/** The time of day the series' occurrences start. */
val EventSeries.time: LocalTime get() = startAnchor.userTime

/** The series with its occurrences starting at [time], keeping their length. */
fun EventSeries.withTime(time: LocalTime): EventSeries = withHours(time, duration)

/**
 * The series starting at [time] and lasting [duration] from the same first day: the end anchor
 * moves to the day and time that length reaches. Both anchors float.
 */
fun EventSeries.withHours(time: LocalTime, duration: Duration): EventSeries {
    val day = startAnchor.date
    val end = time.plusDuration(duration)
    return copy(
        startAnchor = DateTimeAnchor.floating(day, time, startAnchor.userTimeZone),
        endAnchor = DateTimeAnchor.floating(day.plus(end.daysOffset, DateTimeUnit.DAY), end.time, endAnchor.userTimeZone),
        duration = duration,
    )
}
