/*
 * Binds one CalendarState so an event's tasks can be replaced by calling ref(id, tasks).
 */
package com.ralrazo

import com.ralrazo.models.EventTasks

/** Reference to [CalendarState.replaceTasks]. */
internal class ReplaceTasksRef(private val state: CalendarState) {
    operator fun invoke(id: String, tasks: EventTasks) = state.replaceTasks(id, tasks)
}
