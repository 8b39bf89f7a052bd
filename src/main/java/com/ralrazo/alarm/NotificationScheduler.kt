package com.ralrazo.alarm

import com.ralrazo.models.ScheduledAlert

/**
 * Scheduler for time-based notifications. Scheduling, cancelling and
 * disarming are no-ops here.
 */
class NotificationScheduler {
    /**
     * The alert is ignored.
     */
    fun schedule(notification: ScheduledAlert) {}
    fun cancel(eventId: String) {}

    /** Disarms one event's scheduled alerts. */
    fun disarmScheduled(eventId: String) {}

    /** Disarms every given event. */
    fun disarmAllScheduled(eventIds: Collection<String>) =
        eventIds.forEach(::disarmScheduled)

    /** Schedules an already-selected set. */
    fun scheduleAll(alerts: List<ScheduledAlert>) = alerts.forEach(::schedule)
}
