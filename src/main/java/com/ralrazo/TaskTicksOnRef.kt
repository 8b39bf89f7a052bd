/*
 * Binds one CalendarState to look up the task ticks for an occurrence key.
 */
package com.ralrazo

import com.ralrazo.models.OccurrenceKey

/** Reference to [CalendarState.taskTicksOn]. */
internal class TaskTicksOnRef(private val state: CalendarState) {
    /**
     * This call suspends, so it must run from a coroutine.
     */
    suspend operator fun invoke(key: OccurrenceKey) = state.taskTicksOn(key)
}
