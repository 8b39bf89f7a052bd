package com.ralrazo.ui.new_event

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import com.ralrazo.models.DateTimeAnchor
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

// A time the user said, possibly in another zone. A date given with the
// time wins over the date on the field.
data class SaidTime(
    val time: LocalTime,
    val endTime: LocalTime? = null,
    val date: LocalDate? = null,
    val zone: String? = null,
    val zoneSaid: String,
    val applied: Boolean = false,
) {
    val awaitsDate get() = zone != null && date == null && !applied

    /**
     * "America/New_York" shows as "New York"; with no zone, the words the user said.
     */
    val zoneName get() = zone?.substringAfterLast('/')?.replace('_', ' ') ?: zoneSaid

    /**
     * The field's date stands in when none was said.
     */
    fun readyToApply(onDate: LocalDate?) = zone != null && !applied && (date ?: onDate) != null
}

/**
 * The stated start as an anchor in the device's zone. Null until the said time is applied, or when
 * it cannot be converted.
 */
fun SaidTime.toStartAnchor(deviceZone: TimeZone, onDate: LocalDate?): DateTimeAnchor? {
    if (!applied) return null
    val converted = convertedTo(deviceZone, onDate) ?: return null
    // zone cannot be null here, because convertedTo has already returned null without one.
    return DateTimeAnchor(
        date = converted.date,
        userTime = converted.time,
        userTimeZone = requireNotNull(zone),
        inputTime = time,
        inputTimeZone = zone,
        inputTimeZoneSaid = zoneSaid,
        originalUTC = converted.startInstant,
    )
}

/**
 * The stated end as an anchor in the device's zone, or null when none was said, the said time is
 * not applied yet, or it cannot be converted.
 */
fun SaidTime.toEndAnchor(deviceZone: TimeZone, onDate: LocalDate?): DateTimeAnchor? {
    if (!applied || endTime == null) return null
    val converted = convertedTo(deviceZone, onDate) ?: return null
    val endInstant = converted.endInstant ?: return null
    return DateTimeAnchor(
        date = if (converted.endsNextDay) converted.date.plus(1, DateTimeUnit.DAY) else converted.date,
        userTime = requireNotNull(converted.endTime),
        userTimeZone = requireNotNull(zone),
        inputTime = endTime,
        inputTimeZone = zone,
        inputTimeZoneSaid = zoneSaid,
        originalUTC = endInstant,
    )
}

/**
 * Reads the stated time in the zone it was said in and converts it to [deviceZone]. Null without a
 * known zone or a day to read it on.
 */
fun SaidTime.convertedTo(deviceZone: TimeZone, onDate: LocalDate?): ConvertedTime? {
    val zoneId = zone ?: return null
    // A date stored with the said time wins over onDate.
    val day = date ?: onDate ?: return null
    // TimeZone.of throws on an unknown zone id, so an unrecognized zone gives null instead of an
    // exception.
    val from = runCatching { TimeZone.of(zoneId) }.getOrNull() ?: return null
    val startInstant = LocalDateTime(day, time).toInstant(from)
    val start = startInstant.toLocalDateTime(deviceZone)
    // An end earlier on the clock than the start falls on the next day.
    val endInstant = endTime?.let { end ->
        val endDay = if (end < time) day.plus(1, DateTimeUnit.DAY) else day
        LocalDateTime(endDay, end).toInstant(from)
    }
    val end = endInstant?.toLocalDateTime(deviceZone)
    return ConvertedTime(
        date = start.date,
        time = start.time,
        endTime = end?.time,
        endsNextDay = end != null && end.date > start.date,
        durationMinutes = endInstant?.let { (it - startInstant).inWholeMinutes.toInt() },
        startInstant = startInstant,
        endInstant = endInstant,
    )
}
