package com.ralrazo.alarm.template

import kotlinx.datetime.LocalTime

/** 24-hour "HH:mm" rendering of a local time (zero padded). */
fun formatClock24(time: LocalTime): String {
    val hh = time.hour.toString().padStart(2, '0')
    val mm = time.minute.toString().padStart(2, '0')
    return "$hh:$mm"
}

/**
 * 12-hour "h:mm AM/PM" rendering of a local time. The hour is not zero padded
 * (so `9:05 AM`, `12:00 PM`); midnight reads as `12:00 AM`.
 */
fun formatClock12(time: LocalTime): String {
    val period = if (time.hour < 12) "AM" else "PM"
    // Both hour 0 and hour 12 give 0 here, so they show as 12: 00:30 reads `12:30 AM` and 12:15
    // reads `12:15 PM`.
    val hour12 = when (val h = time.hour % 12) {
        0 -> 12
        else -> h
    }
    val mm = time.minute.toString().padStart(2, '0')
    return "$hour12:$mm $period"
}
