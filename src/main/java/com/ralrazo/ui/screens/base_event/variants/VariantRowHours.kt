package com.ralrazo.ui.screens.base_event.variants

import com.ralrazo.data_classes.plusDuration
import com.ralrazo.models.EventSeries
import com.ralrazo.models.valueOrNull
import com.ralrazo.models.hours
import com.ralrazo.models.isGroupBase
import com.ralrazo.models.time
import kotlinx.datetime.LocalTime

/**
 * The hours the variants row should show: the series' own start and end on a normal
 * series, and its resolved hours on a group-base, with "--:--" for an unset hour.
 */
fun EventSeries.rowHours(): RowHours {
    // A normal series shows its own start and start plus duration; only the time-of-day part of
    // the end is shown, so a date change is not displayed.
    if (!isGroupBase) return RowHours(formatShortTime(time), formatShortTime(time.plusDuration(duration).time))
    val resolved = hours.resolved()
    val startText = resolved.start.valueOrNull?.let { formatShortTime(it) } ?: "--:--"
    val endText = resolved.end.valueOrNull?.let { formatShortTime(it) } ?: "--:--"
    return RowHours(startText, endText)
}

/**
 * Whether this series' hours differ from [base]'s. A group-base [base] is compared by
 * its resolved hours, any other by its own time and duration.
 */
fun EventSeries.hoursDifferFrom(base: EventSeries): Boolean {
    if (!base.isGroupBase) return time != base.time || duration != base.duration
    val baseResolved = base.hours.resolved()
    return time != baseResolved.start.valueOrNull || duration != baseResolved.duration.valueOrNull
}

/**
 * The hour is not padded but the minute is: 9:05 renders as "9:05" and 14:30 as "14:30".
 */
fun formatShortTime(time: LocalTime): String = "${time.hour}:${time.minute.toString().padStart(2, '0')}"
