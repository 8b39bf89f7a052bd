package com.ralrazo.ui.new_event

import com.ralrazo.models.EventAlert

/**
 * The short sub-label of an alert tile for [own] alerts and [defaults] default alerts of the same
 * type. With no own alerts: "None", "1 Default" or "N Defaults". With own alerts: the earliest
 * clock time in ring order ("14:30"), or the count when any own alert has no clock time
 * ("2 set"), then "+ N" for every other alert, defaults included ("14:30 + 2").
 */
fun alertSubLine(own: List<EventAlert>, defaults: Int): String {
    if (own.isEmpty()) return when (defaults) {
        0 -> "None"
        1 -> "1 Default"
        else -> "$defaults Defaults"
    }
    val timed = own.mapNotNull { it.time }.sortedWith(compareBy({ it.daysOffset }, { it.time }))
    // An untimed alert has no time to lead with, so all own alerts are counted instead.
    if (timed.size < own.size) {
        val lead = "${own.size} set"
        return if (defaults > 0) "$lead + $defaults" else lead
    }
    val first = timed.first()
    val hh = first.time.hour.toString().padStart(2, '0')
    val mm = first.time.minute.toString().padStart(2, '0')
    val day = when {
        first.daysOffset > 0 -> " +${first.daysOffset}d"
        first.daysOffset < 0 -> " ${first.daysOffset}d"
        else -> ""
    }
    val rest = own.size - 1 + defaults
    return if (rest > 0) "$hh:$mm$day + $rest" else "$hh:$mm$day"
}
