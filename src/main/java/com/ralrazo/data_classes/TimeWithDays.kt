package com.ralrazo.data_classes

import com.ralrazo.models.ZoneSpec
import kotlinx.datetime.LocalTime

/**
 * A time of day on a day counted from a reference day: `TimeWithDays(18:00, -1)` is 18:00 the day
 * before, as an alert "the evening before" is stored, and an event's end is the start's day plus
 * [daysOffset]. A [zone] is kept when the time was read in one.
 */
data class TimeWithDays(
    val time: LocalTime,
    val daysOffset: Int = 0,
    val zone: ZoneSpec? = null,
) : Comparable<TimeWithDays> {
    /** Minutes from the reference day's midnight: 18:00 the day before gives -360. */
    fun toMinutes(): Int = daysOffset * 24 * 60 + time.hour * 60 + time.minute

    override fun compareTo(other: TimeWithDays): Int =
        compareValuesBy(this, other, { it.daysOffset }, { it.time })
}
