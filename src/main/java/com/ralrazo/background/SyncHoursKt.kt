@file:JvmName("SyncHoursKt")

package com.ralrazo.background

/**
 * A minute past midnight as the clock reads it, wrapped into one day, e.g. 460 as "07:40" and
 * 1430 as "23:50".
 */
internal fun clockLabel(minuteOfDay: Int): String {
    // mod is never negative, so -20 reads "23:40" and an until of 1440 reads "00:00".
    val minute = minuteOfDay.mod(MINUTES_PER_DAY)
    return (minute / MINUTES_PER_HOUR).toString().padStart(2, '0') +
        ":" + (minute % MINUTES_PER_HOUR).toString().padStart(2, '0')
}
