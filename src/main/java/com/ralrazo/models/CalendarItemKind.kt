package com.ralrazo.models

import com.ralrazo.data_classes.Duration
import kotlinx.datetime.LocalTime
import kotlinx.serialization.Serializable

/**
 * What a calendar item is. An [Event] takes time in the day (or whole days), a [Reminder] and a
 * [Deadline] are points in time, and a [TimePeriod] covers whole days from its start date to its
 * span's end.
 */
@Serializable
enum class CalendarItemKind {
    Event,
    Reminder,
    Deadline,
    TimePeriod,
}

/** Midnight, the start time stored for items that take whole days. */
val MIDNIGHT: LocalTime = LocalTime(0, 0)

/** The length stored for whole-day items: one day. */
val ALL_DAY_DURATION: Duration = Duration(days = 1)

/** The length stored for items that are a point in time: none. */
val POINT_IN_TIME_DURATION: Duration = Duration()

/** Whether items of this kind cover whole days from a start date to a span end. */
val CalendarItemKind.isDateSpan: Boolean
    get() = this == CalendarItemKind.TimePeriod

/** Whether items of this kind are a single moment rather than a stretch of time. */
val CalendarItemKind.isPointInTime: Boolean
    get() = this == CalendarItemKind.Reminder || this == CalendarItemKind.Deadline

/** Whether an occurrence of this kind can be ticked off as done. */
val CalendarItemKind.isCompletable: Boolean
    get() = this == CalendarItemKind.Reminder || this == CalendarItemKind.Deadline

/** Whether the next occurrence may be counted from when the last one was done. */
val CalendarItemKind.canAnchorToCompletion: Boolean
    get() = isCompletable

/** Whether items of this kind show the time left until they are due. */
val CalendarItemKind.countsDown: Boolean
    get() = this == CalendarItemKind.Deadline

/** Whether items of this kind carry a task list. */
val CalendarItemKind.canHaveTasks: Boolean
    get() = this == CalendarItemKind.Event || this == CalendarItemKind.TimePeriod

/** Whether other items can be placed inside an item of this kind. */
val CalendarItemKind.canContainInnerEvents: Boolean
    get() = this == CalendarItemKind.Event || this == CalendarItemKind.TimePeriod

/** The start, length and all-day flag an item is stored with. */
data class StoredTiming(val startTime: LocalTime, val duration: Duration, val allDay: Boolean)

/**
 * The timing an item of this kind is stored with: points in time keep their time and take no
 * length, time periods and all-day events start at midnight and last a day, and timed events keep
 * what was given.
 */
fun CalendarItemKind.storedTiming(startTime: LocalTime, allDay: Boolean, duration: Duration): StoredTiming =
    when {
        isPointInTime -> StoredTiming(startTime, POINT_IN_TIME_DURATION, allDay = false)
        isDateSpan || allDay -> StoredTiming(MIDNIGHT, ALL_DAY_DURATION, allDay = true)
        else -> StoredTiming(startTime, duration, allDay = false)
    }
