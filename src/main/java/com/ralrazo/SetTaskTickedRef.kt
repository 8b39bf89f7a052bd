/*
 * Binds one CalendarState so a task can be ticked or unticked by its tag.
 */
package com.ralrazo

import com.ralrazo.models.EventSeries
import com.ralrazo.models.OccurrenceKey

/** Reference to [CalendarState.setTaskTicked]. */
internal class SetTaskTickedRef(private val state: CalendarState) {
    /**
     * This call suspends, so callers need a coroutine.
     */
    suspend operator fun invoke(series: EventSeries, key: OccurrenceKey, tag: String, ticked: Boolean) =
        state.setTaskTicked(series, key, tag, ticked)
}
