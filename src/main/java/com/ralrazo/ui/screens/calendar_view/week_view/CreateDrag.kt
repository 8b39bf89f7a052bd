/*
 * Tracks a drag in one day column between an anchor and a pointer hour, and derives the start time
 * and length of the block it would create.
 */
package com.ralrazo.ui.screens.calendar_view.week_view

import com.ralrazo.data_classes.Duration
import kotlinx.datetime.LocalTime
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** The in-progress state of a click-and-drag create gesture. */
data class CreateDrag(
    val dayIndex: Int,
    val anchorHour: Float,
    val pointerHour: Float,
    val released: Boolean = false
) {
    /**
     * The earlier hour wins whichever way the drag runs; the cap keeps a quarter-hour block inside
     * the day, so 23.9 becomes 23.75.
     */
    val startHour: Float get() = min(anchorHour, pointerHour).coerceAtMost(23.75f)
    /**
     * A drag of zero length, such as anchor and pointer both at 9.0, still gives a 15-minute block
     * ending at 9.25.
     */
    val endHour: Float get() = max(anchorHour, pointerHour).coerceAtLeast(startHour + 0.25f)
    val startTime: LocalTime get() = timeAt(startHour)
    /**
     * Rounds to whole minutes, so a span of 1.3 hours gives 78.
     */
    val duration: Duration get() = Duration.fromMinutes(((endHour - startHour) * 60).roundToInt())
}
