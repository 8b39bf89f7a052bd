/*
 * Immutable settings for an every-N-units repeat, defaulting to weekly with a 09:00–17:00 window.
 */
package com.ralrazo.ui.sheets.repeat

import kotlinx.datetime.LocalTime

data class CycleComposerState(
    val unit: String = "week",
    val interval: Int = 1,
    val betweenTimes: Boolean = false,
    val from: LocalTime = LocalTime(9, 0),
    val to: LocalTime = LocalTime(17, 0),
    val days: List<String> = emptyList(),
) {
    /**
     * True only for the exact strings "minute" or "hour"; the default "week" gives false.
     */
    val withinDay: Boolean get() = unit == "minute" || unit == "hour"
}
