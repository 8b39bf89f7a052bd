package com.ralrazo.ui.components.inputs

import kotlin.math.abs

/**
 * How a zone's clock stands against [city]'s, for a lead of [leadMinutes] minutes (negative when
 * it is behind): "2 hours ahead of London", "30 minutes behind Paris", "1 hour 45 minutes ahead
 * of Kathmandu", or "the same time as Lisbon". Starts in lower case, to be used mid-sentence.
 */
fun aheadOf(leadMinutes: Int, city: String): String {
    if (leadMinutes == 0) return "the same time as $city"
    val hours = abs(leadMinutes) / 60
    val minutes = abs(leadMinutes) % 60
    val span = listOfNotNull(
        hours.takeIf { it > 0 }?.let { if (it == 1) "1 hour" else "$it hours" },
        minutes.takeIf { it > 0 }?.let { if (it == 1) "1 minute" else "$it minutes" },
    ).joinToString(" ")
    return "$span ${if (leadMinutes > 0) "ahead of" else "behind"} $city"
}
