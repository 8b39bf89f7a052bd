package com.ralrazo.calendarsync

import com.example.cal.ics.IcsEvent
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * Recovering event end dates and times from the fields a provider stores.
 */
object ExternalEventTimes {
    /**
     * 23 * 60 + 59.
     */
    private const val LAST_MINUTE_OF_DAY = 1439

    /**
     * The event's end date: its `DTEND` if present, else the start date for a timed event and the
     * day after the start for an all-day one.
     */
    fun endDate(event: IcsEvent): LocalDate = event.dtEnd ?: if (event.startTime != null) event.dtStart else plusDays(event.dtStart, 1)

    /**
     * The event's end time: start plus its duration (none counts as zero), capped at 23:59.
     * `null` for an all-day event.
     */
    fun endTime(event: IcsEvent): LocalTime? {
        val start = event.startTime ?: return null
        // Example: a 22:30 start plus 120 minutes gives 1470, which is capped to 1439, that is
        // 23:59. The end never rolls into the next day.
        val total = start.hour * 60 + start.minute + (event.durationMinutes ?: 0)
        val capped = total.coerceAtMost(LAST_MINUTE_OF_DAY)
        return LocalTime(capped / 60, capped % 60)
    }

    /** Whole minutes from [start] to [end] when both carry a time and end is later, else `null`. */
    fun minutesBetween(start: EventMoment, end: EventMoment?): Int? {
        val first = start.time ?: return null
        val last = (end ?: return null).time ?: return null
        // Seconds are ignored. Example: 23:00 on one day to 01:00 the next gives 1440 + 60 - 1380
        // = 120.
        val minutes = (end.date.toEpochDays() - start.date.toEpochDays()) * 24 * 60 +
                (last.hour * 60 + last.minute) - (first.hour * 60 + first.minute)
        return minutes.toInt().takeIf { it > 0 }  // an end at or before the start gives no duration
    }

    /**
     * Nanoseconds are dropped. For example, 9:05 becomes "09:05:00".
     */
    fun LocalTime.toIsoSeconds() = "${pad(hour)}:${pad(minute)}:${pad(second)}"

    /**
     * Goes through epoch days, so month and year ends roll over, for example Dec 31 plus 1 gives
     * Jan 1.
     */
    fun plusDays(date: LocalDate, days: Int) = LocalDate.fromEpochDays(date.toEpochDays() + days)

    private fun pad(value: Int) = value.toString().padStart(2, '0')
}
