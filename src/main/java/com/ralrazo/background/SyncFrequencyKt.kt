@file:JvmName("SyncFrequencyKt")

package com.ralrazo.background

/** Minutes in an hour. */
internal const val MINUTES_PER_HOUR = 60

/** Minutes in a day. */
internal const val MINUTES_PER_DAY = 24 * MINUTES_PER_HOUR

/**
 * The span wording for [minutes]: "35 Minutes", "Hour", "4 Hours" or "1 Hour 30 Minutes".
 */
internal fun spanLabel(minutes: Int): String {
    // Integer division, e.g. 90 gives 1.
    val hours = minutes / MINUTES_PER_HOUR
    return when {
        minutes < MINUTES_PER_HOUR -> "$minutes Minutes"
        // "Hour" with no number, so the label reads "Every Hour".
        minutes == MINUTES_PER_HOUR -> "Hour"
        // E.g. 240 gives "4 Hours"; 90 falls through to "1 Hour 30 Minutes".
        minutes % MINUTES_PER_HOUR == 0 -> "$hours Hours"
        else -> "$hours ${if (hours == 1) "Hour" else "Hours"} ${minutes % MINUTES_PER_HOUR} Minutes"
    }
}

/** The longest cadence still in the green zone, in minutes. */
internal const val LAST_GREEN_MINUTES = 4 * MINUTES_PER_HOUR
