package com.ralrazo.ui.new_event

import com.ralrazo.data_classes.Duration

/**
 * Parse a duration string such as "5h", "15m" or "1d2h" from its day, hour and minute parts.
 * A blank string means one hour.
 */
fun parseDuration(durationStr: String): Duration {
    if (durationStr.isBlank()) return Duration(1)
    // Each unit takes only its first match. A non-blank string with no unit letters parses as
    // zero.
    val days = Regex("(\\d+)d").find(durationStr)?.groupValues?.get(1)?.toIntOrNull() ?: 0
    val hours = Regex("(\\d+)h").find(durationStr)?.groupValues?.get(1)?.toIntOrNull() ?: 0
    val minutes = Regex("(\\d+)m").find(durationStr)?.groupValues?.get(1)?.toIntOrNull() ?: 0
    return Duration(hours, minutes, days)
}
