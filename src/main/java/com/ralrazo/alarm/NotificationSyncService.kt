package com.ralrazo.alarm

import com.ralrazo.data.EventRepository
import com.ralrazo.models.AppEventDefaults
import com.ralrazo.models.EventSeries
import com.ralrazo.models.OccurrenceKey
import com.ralrazo.models.ScheduledAlert
import com.ralrazo.models.nextNotificationOn
import kotlin.time.Clock
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Instant

class NotificationSyncService(
    private val repository: EventRepository,
    private val scheduler: NotificationScheduler,
    private val completedOccurrences: Set<OccurrenceKey> = emptySet(),
    private val selfMemberId: String? = null,
) {
    companion object {
        /**
         * Bounds how many past alarms one event can add when catching up.
         */
        private const val MISSED_PER_EVENT_CAP = 5
        /** Most event alarms armed at once. */
        const val EVENT_ALARM_CAP = 300
    }

    /**
     * Arms the soonest next alarm of each ringing event, up to
     * [EVENT_ALARM_CAP], and disarms the events left out.
     */
    fun syncNotifications(): AlarmSyncResult {
        // Non-ringing and exhausted events stay in the map with null so they are disarmed below.
        val nextByEvent = nextAlertByEvent()
        val chosen = AlarmBudget.soonest(nextByEvent.values.filterNotNull(), EVENT_ALARM_CAP)
        val chosenIds = chosen.mapTo(mutableSetOf(), ScheduledAlert::eventId)
        // Drafts never reach the map, so their alarms are not disarmed here.
        scheduler.disarmAllScheduled(nextByEvent.keys.filterNot(chosenIds::contains))
        scheduler.scheduleAll(chosen)
        return AlarmSyncResult(chosen.size, AlarmBudget.topUpAt(nextByEvent.values.filterNotNull(), chosen))
    }

    /** Each non-draft event's next alarm; null when it doesn't ring or has none left. */
    private fun nextAlertByEvent(): Map<String, ScheduledAlert?> {
        val defaults = repository.appEventDefaults
        val responses = repository.eventResponses()
        // One instant for every event, so all are measured against the same now.
        val now = Clock.System.now()
        return repository.getAllRawEvents()
            .filter { !it.draft }
            .associate { event ->
                val rings = com.ralrazo.sharing.OnYourCalendar
                    .rings(event, selfMemberId, responses)
                // On duplicate ids, associate keeps the last event.
                event.id to if (rings) nextFor(event, defaults, now) else null
            }
    }

    // One event's next alarm, or null for drafts and events that don't ring.
    fun nextAlertFor(event: EventSeries, now: Instant = Clock.System.now()): ScheduledAlert? {
        // Same filters as syncNotifications, so a single event gets the alarm a full sync would
        // pick.
        if (event.draft) return null
        if (!com.ralrazo.sharing.OnYourCalendar
                .rings(event, selfMemberId, repository.eventResponses())
        ) return null
        return nextFor(event, repository.appEventDefaults, now)
    }

    /**
     * Every ringing event's alarms due from [from] until before [until], sorted
     * by time, at most [perEventCap] per event.
     */
    fun alertsDueBetween(from: Instant, until: Instant, perEventCap: Int = MISSED_PER_EVENT_CAP): List<ScheduledAlert> {
        // Defaults and responses are read once for all events.
        val defaults = repository.appEventDefaults
        val responses = repository.eventResponses()
        return repository.getAllRawEvents()
            .filter { !it.draft && com.ralrazo.sharing.OnYourCalendar.rings(it, selfMemberId, responses) }
            .flatMap { dueBetween(it, defaults, from, until, perEventCap) }
            .sortedBy { it.triggerAtMillis }
    }

    private fun dueBetween(
        event: EventSeries, defaults: AppEventDefaults, from: Instant, until: Instant, cap: Int,
    ): List<ScheduledAlert> = buildList {
        var cursor = from
        // The cap also ends the loop for series that recur without end.
        while (size < cap) {
            val alert = nextFor(event, defaults, cursor) ?: break
            val at = Instant.fromEpochMilliseconds(alert.triggerAtMillis)
            // Until is exclusive: an alert exactly at until is left out.
            if (at >= until) break
            add(alert)
            // Resume one millisecond after this alert.
            cursor = at + 1.milliseconds
        }
    }

    // Skips occurrences already marked completed.
    private fun nextFor(event: EventSeries, defaults: AppEventDefaults, now: Instant): ScheduledAlert? =
        nextNotificationOn(event, "phone", defaults, now) { at ->
            OccurrenceKey(event.id, at) in completedOccurrences
        }
}
