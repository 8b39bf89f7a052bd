@file:JvmName("AlertTileTextKt")

package com.ralrazo.ui.new_event

import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventAlertType
import com.ralrazo.models.EventDefaultAlerts
import com.ralrazo.models.ringingAlerts

import kotlinx.datetime.LocalTime

/** Splits [ringingAlerts] into the two tiles' categories: alarms and notifications.
 *  Own alerts are kept as lists, default alerts are counted. Other alert types are
 *  not counted. [device] is passed on to [ringingAlerts] and defaults to "phone". */
fun alertTileCounts(
    own: Iterable<EventAlert>,
    defaults: EventDefaultAlerts,
    switchedOff: Set<String>,
    device: String = "phone",
): AlertTileCounts {
    val ringing = ringingAlerts(own, defaults, switchedOff, device)
    return AlertTileCounts(
        alarms = ringing.own.filter { it.type == EventAlertType.ALARM },
        notifications = ringing.own.filter { it.type == EventAlertType.NOTIFICATION },
        defaultAlarms = ringing.defaults.count { it.type == EventAlertType.ALARM },
        defaultNotifications = ringing.defaults.count { it.type == EventAlertType.NOTIFICATION },
    )
}

/** The alarm tile's value/caption/badge:
 *  - no own alarms -> the defaults phrase alone ("1 Default" / "N Defaults" / "None")
 *  - own alarms, all timed -> 1-2 times listed in ring order ("10:30, 11:00"); 3+ ->
 *    the first time + "+N" ("10:30 +2")
 *  - any untimed own alarm -> just the count ("1 alarm" / "3 alarms")
 *  - with own alarms and defaults: caption = "{name}, N Default(s)"
 *  The badge is the total of own and default alarms, or null when there are none. */
fun alarmTileText(alarms: List<EventAlert>, defaults: Int, name: String): AlertTileText {
    val total = alarms.size + defaults
    val defaultsSuffix = defaultsText(defaults)
    // The badge counts own and default alarms together; for example, 2 own and 1 default give "3".
    val badge = if (total > 0) total.toString() else null
    // With no own alarms, the defaults phrase is the value itself, so no caption repeats it.
    if (alarms.isEmpty()) return AlertTileText(defaultsSuffix ?: "None", null, badge)
    return AlertTileText(
        value = ownAlarmsText(alarms),
        caption = defaultsSuffix?.let { "$name, $it" },
        badge = badge,
    )
}

/** The time of the first alert in ring order. Null when nothing is set, or only
 *  untimed alerts. */
fun firstRingTime(alerts: List<EventAlert>): LocalTime? =
    timedInRingOrder(alerts).firstOrNull()?.time

/** The timed alerts in ring order: by (days offset, clock time). */
private fun timedInRingOrder(alerts: List<EventAlert>): List<TimeWithDays> =
    alerts.map { it.time }
        .filterNotNull()
        .sortedWith(compareBy(TimeWithDays::daysOffset, TimeWithDays::time))

private fun ownAlarmsText(alarms: List<EventAlert>): String {
    val timed = timedInRingOrder(alarms)
    // Any untimed alarm has no clock time to list, so the tile falls back to a count rather than
    // showing a partial time list.
    if (timed.size < alarms.size) {
        return if (alarms.size == 1) "1 alarm" else "${alarms.size} alarms"
    }
    val times = timed.map { formatTimeWithDayOffset(it.time, it.daysOffset) }
    // Three or more times collapse to the earliest plus a count; for example, 10:30, 11:00 and
    // 12:00 become "10:30 +2".
    return when (times.size) {
        1 -> times.first()
        2 -> times.joinToString(", ")
        else -> "${times.first()} +${times.size - 1}"
    }
}

/**
 * Zero gives null rather than "0 Defaults", so the caller can drop the caption or show "None"
 * instead.
 */
private fun defaultsText(defaults: Int): String? = when (defaults) {
    0 -> null
    1 -> "1 Default"
    else -> "$defaults Defaults"
}
