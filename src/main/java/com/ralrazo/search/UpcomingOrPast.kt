package com.ralrazo.search

import com.ralrazo.models.EventInstance
import com.ralrazo.models.isPointInTime
import kotlinx.datetime.LocalDateTime

/**
 * True if this instance has not yet ended relative to [now]. All-day events on today's date count as
 * upcoming.
 */
fun EventInstance.isUpcomingAt(now: LocalDateTime): Boolean {
    // On another date the date alone decides; times matter only on today's date.
    if (occurrenceDate != now.date) return occurrenceDate > now.date
    if (allDay) return true

    // Point-in-time events end at their start; an instant equal to now counts as past.
    val reference = if (event.kind.isPointInTime) startDateTime else endDateTime
    return reference > now
}
