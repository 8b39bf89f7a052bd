package com.ralrazo.ui.new_event

import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.resolveInstant
import com.ralrazo.ui.calendar.asOriginalTimeZone
import com.ralrazo.ui.calendar.clockChangeOn
import com.ralrazo.ui.calendar.passOffsets
import com.ralrazo.ui.calendar.repeatedHour
import com.ralrazo.ui.calendar.repeatedHourPassName

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.UtcOffset
import kotlinx.datetime.daysUntil
import kotlinx.datetime.offsetAt
import kotlinx.datetime.toLocalDateTime

import kotlin.math.abs

/**
 * The zone the user named, when it is a region ID (one containing '/') that parses; otherwise [null].
 */
fun DateTimeAnchor.saidZone(): TimeZone? =
    inputTimeZone
        ?.takeIf { it.contains('/') }
        ?.let { runCatching { TimeZone.of(it) }.getOrNull() }

/**
 * The clock in the zone the user named, to show beside [homeTime] — only while the anchor still holds
 * that time and its input came with a region zone; [null] otherwise.
 */
fun otherClockFor(anchor: DateTimeAnchor?, homeTime: LocalTime): OtherClock? {
    // The second clock shows only while the form's time still equals userTime. After the user
    // changes the time, the stored input time no longer applies and nothing is shown.
    val current = anchor?.takeIf { it.userTime == homeTime } ?: return null
    val zone = current.saidZone() ?: return null
    val there = current.inputTime ?: return null
    // Without originalUTC, their date is taken as the anchor's own date, so the day shift is zero.
    val theirDate = current.originalUTC?.toLocalDateTime(zone)?.date ?: current.date
    // The city part of the region ID, e.g. "New York" from "America/New_York".
    val place = (current.inputTimeZone ?: "").substringAfterLast('/').replace('_', ' ')
    // The shift is positive when the named zone is already on a later day. For example, 5 May here
    // against 6 May there gives 1.
    return OtherClock(there, place, current.date.daysUntil(theirDate))
}

/**
 * The digits of the time without the period indicator ("10:30"), in 12- or 24-hour style.
 */
fun LocalTime.formatClockDigits(uses12Hour: Boolean): String {
    if (!uses12Hour) {
        return formatClock(this)
    }
    // Both 0 and 12 map to 12, so 00:15 shows "12:15" and 13:05 shows "1:05".
    val hour12 = if (hour % 12 == 0) 12 else hour % 12
    return "$hour12:${minute.toString().padStart(2, '0')}"
}

/**The indicator "AM"/"PM" worded on view 12-hours, or [null] in view 24-hours.*/
fun LocalTime.periodSuffixOrNull(uses12Hour: Boolean): String? =
    if (!uses12Hour) {
        null
    } else if (hour < 12) {
        "AM"
    } else {
        "PM"
    }

/**
 * A label for the zone of [mine], or [null] when [mine], [other] and the device zone all give the
 * same offset.
 */
fun zoneTagFor(
    mine: DateTimeAnchor?,
    other: DateTimeAnchor?,
    deviceZone: TimeZone = TimeZone.currentSystemDefault(),
): String? {
    if (mine == null) return null
    val mineOwn = mine.ownOffset(deviceZone)
    val mineDevice = mine.deviceOffset(deviceZone)
    // With no other anchor, the device offset stands in for it. The tag then appears only when
    // this anchor's own offset differs from the device's.
    val otherOwn = other?.ownOffset(deviceZone) ?: mineDevice
    // All show the same offset: nothing to say.
    if (mineOwn == otherOwn && mineOwn == mineDevice) return null
    return mine.designation(deviceZone)
}

/**
 * The offset this anchor was written in: the device zone's without an override, otherwise the
 * named zone's (falling back to the device zone's when the name does not parse).
 */
private fun DateTimeAnchor.ownOffset(deviceZone: TimeZone): kotlinx.datetime.UtcOffset {
    val instant = resolveInstant(
        LocalDateTime(date, userTime),
        this,
        deviceZone,
    )
    if (!hasOverride) return deviceZone.offsetAt(instant)
    // inputTimeZone takes precedence over userTimeZone. A name that fails to parse falls back to
    // the device offset instead of throwing.
    val zone = runCatching { TimeZone.of(inputTimeZone ?: userTimeZone) }.getOrNull()
        ?: return deviceZone.offsetAt(instant)
    return zone.offsetAt(instant)
}

/** The offset of the device zone at the same instant. */
private fun DateTimeAnchor.deviceOffset(deviceZone: TimeZone): kotlinx.datetime.UtcOffset {
    val instant = resolveInstant(
        LocalDateTime(date, userTime),
        this,
        deviceZone,
    )
    return deviceZone.offsetAt(instant)
}

/**
 * The name for the zone of this anchor: the zone as the user said it, else which pass of a repeated
 * hour its offset falls on, else a compact UTC offset.
 */
private fun DateTimeAnchor.designation(deviceZone: TimeZone): String {
    // Both passes of a repeated hour share the same wall time. Only the offset tells them apart,
    // so the label names the pass.
    inputTimeZoneSaid?.let { return it }
    // Only a clock change that repeats an hour has passes to name.
    val clockChange = clockChangeOn(date, deviceZone)?.takeIf { it.repeatedHour != null }
    val passes = clockChange?.passOffsets(deviceZone)
    val mine = ownOffset(deviceZone).asOriginalTimeZone()
    return when {
        // The earlier pass of the repeated hour.
        mine == passes?.first -> repeatedHourPassName(true)
        // The later pass of the repeated hour.
        mine == passes?.second -> repeatedHourPassName(false)
        else -> ownOffset(deviceZone).asCompactLabel()
    }
}

/**
 * The offset as "UTC+H", or "UTC+H:MM" when it has minutes.
 */
private fun UtcOffset.asCompactLabel(): String {
    // Leftover seconds are dropped. For example, -9000 s gives -150 minutes, shown as "UTC-2:30",
    // and 19800 s shows as "UTC+5:30".
    val minutes = totalSeconds / 60
    val sign = if (minutes < 0) "-" else "+"
    val absoluteMinutes = abs(minutes)
    val hours = absoluteMinutes / 60
    val remainingMinutes = absoluteMinutes % 60
    return if (remainingMinutes == 0) {
        "UTC$sign$hours"
    } else {
        "UTC$sign$hours:${remainingMinutes.toString().padStart(2, '0')}"
    }
}
