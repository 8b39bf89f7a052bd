package com.ralrazo.alarm

import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTask
import com.ralrazo.models.OccurrenceKey
import com.ralrazo.models.TaskTick
import com.ralrazo.models.canHaveTasks
import com.ralrazo.models.emptyAlertSet
import com.ralrazo.models.nextNotification
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * The time-based task alerts worth ringing for.
 */
object TaskAlerts {

    /**
     * Every task alert that should ring after [now].
     * Draft events and kinds that cannot carry tasks ring for neither.
     */
    fun next(
        events: List<EventSeries>,
        ticks: Set<TaskTick>,
        completed: Set<OccurrenceKey>,
        now: Instant = Clock.System.now(),
    ): List<TaskRing> = events
        .filter { !it.draft && it.kind.canHaveTasks }
        .flatMap { event ->
            event.tasks.withAlerts.mapNotNull { task ->
                nextRing(event, task, ticks, completed, now)
            }
        }

    /**
     * Returns null when the task has no phone alert or no next time is found. The lambda is true
     * for an occurrence the task is pinned away from, one already completed, or one where this
     * task is already ticked.
     */
    private fun nextRing(
        event: EventSeries,
        task: EventTask,
        ticks: Set<TaskTick>,
        completed: Set<OccurrenceKey>,
        now: Instant,
    ): TaskRing? {
        // Tasks without an alert, or without one for the phone, never ring.
        val alert = task.alert?.forDevice("phone") ?: return null
        // Only the task's own alert is scheduled, not the event's alerts.
        val scheduled = event.copy(alerts = emptyAlertSet())
            .nextNotification(listOf(alert), now = now) { at ->
                val key = OccurrenceKey(event.id, at)
                (task.occurrence != null && task.occurrence != at) ||
                    key in completed ||
                    TaskTick(task.id, key) in ticks
            } ?: return null
        // The ring is labelled with the task's name.
        return TaskRing(event, task, scheduled.copy(name = task.name))
    }
}
