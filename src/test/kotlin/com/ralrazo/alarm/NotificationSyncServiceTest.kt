/*
 * Tests how NotificationSyncService picks alarms from events in an InMemoryEventRepository. It
 * covers the soonest next alert for each event, skipping occurrences marked complete, collecting
 * missed alerts in a window with a per-event cap, and the overall alarm cap with its top-up time.
 * Events are built by the add helper with before-event alerts. Instants are computed in the system
 * default zone, so the expected millis use the same wall-clock times as the events.
 */
package com.ralrazo.alarm

import com.example.cal.RuleOutput
import com.ralrazo.data.CreateEventRequest
import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.data_classes.Duration
import com.ralrazo.models.EventAlert
import com.ralrazo.models.NotificationTriggerType
import com.ralrazo.models.OccurrenceKey
import com.ralrazo.models.emptyAlertSet
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.time.Duration.Companion.minutes

class NotificationSyncServiceTest {
    private val day = LocalDate(2031, 3, 10)
    /**
     * This is noon on the day before the events' date, so every alert on that date is still ahead.
     */
    private val now = LocalDateTime(2031, 3, 9, 12, 0).toInstant(TimeZone.currentSystemDefault())

    private fun before(id: String, minutes: Int) =
        EventAlert(id = id, triggerType = NotificationTriggerType.BEFORE_EVENT, timeOffsetMinutes = Duration(minutes = minutes))

    private fun InMemoryEventRepository.add(
        id: String, at: LocalTime, vararg alerts: EventAlert, rule: String = "", draft: Boolean = false, on: LocalDate = day,
    ) = addEvent(CreateEventRequest(
        id = id, title = id, time = at, date = on, dslRule = rule, draft = draft,
        alarmNotifications = emptyAlertSet().apply { addAll(alerts) },
    ))

    /**
     * Converts a local date and time to epoch millis in the system zone, matching how the expected
     * trigger times are compared.
     */
    private fun millis(date: LocalDate, time: LocalTime) =
        LocalDateTime(date, time).toInstant(TimeZone.currentSystemDefault()).toEpochMilliseconds()

    @Test
    fun eachEventArmsItsSoonestNextAlarm() {
        val repository = InMemoryEventRepository()
        // Alert a, 60 minutes before 10:00, fires at 09:00. That is earlier than b at 09:45, so a
        // is expected as the next alert.
        val dentist = repository.add("dentist", LocalTime(10, 0), before("a", 60), before("b", 15))
        repository.add("draft", LocalTime(9, 0), before("c", 5), draft = true)
        val quiet = repository.add("quiet", LocalTime(11, 0))
        val service = NotificationSyncService(repository, NotificationScheduler())

        val next = service.nextAlertFor(dentist, now)!!
        assertEquals("a", next.alertId)
        assertEquals(millis(day, LocalTime(9, 0)), next.triggerAtMillis)
        // An event with no alerts gives null rather than an alarm.
        assertNull(service.nextAlertFor(quiet, now))

        // The draft and the event without alerts arm nothing; everything fits, so no top-up.
        assertEquals(AlarmSyncResult(armed = 1, topUpAtMillis = null), service.syncNotifications())
    }

    @Test
    fun completedOccurrencesAreSkippedAndMissedAlarmsAreCappedPerEvent() {
        val repository = InMemoryEventRepository()
        val gym = repository.add("gym", LocalTime(7, 0), before("g", 30), rule = "Day")
        // Marking the gym occurrence on the 10th complete makes this service skip it. From
        // midnight on the 10th, the next alarm is 06:30 on the 11th, thirty minutes before the
        // daily 07:00 start.
        val done = NotificationSyncService(repository, NotificationScheduler(), setOf(OccurrenceKey("gym", RuleOutput(day))))
        assertEquals(millis(LocalDate(2031, 3, 11), LocalTime(6, 30)), done.nextAlertFor(gym, millis(day, LocalTime(0, 0)).let { kotlin.time.Instant.fromEpochMilliseconds(it) })!!.triggerAtMillis)

        val service = NotificationSyncService(repository, NotificationScheduler())
        val from = kotlin.time.Instant.fromEpochMilliseconds(millis(day, LocalTime(0, 0)))
        // Ten days of daily occurrences fall in the window, but a cap of three keeps only the
        // first three, on the 10th, 11th and 12th.
        val missed = service.alertsDueBetween(from, from + (10 * 24 * 60).minutes, perEventCap = 3)
        assertEquals(listOf(10, 11, 12), missed.map { it.occurrence.date.day })
    }

    @Test
    fun pastTheCapTheSoonestAreArmedAndATopUpIsSet() {
        val repository = InMemoryEventRepository()
        // Creates two events more than the cap, one minute apart starting at midnight, each with
        // an alert at its start time, so their order is their index.
        val count = NotificationSyncService.EVENT_ALARM_CAP + 2
        repeat(count) { i ->
            repository.add("e$i", LocalTime(i / 60, i % 60), before("a$i", 0), on = day)
        }
        val result = NotificationSyncService(repository, NotificationScheduler()).syncNotifications()
        // This is the index of the last event that fits under the cap, and its start time is last
        // / 60 hours and last % 60 minutes.
        val last = NotificationSyncService.EVENT_ALARM_CAP - 1
        assertEquals(NotificationSyncService.EVENT_ALARM_CAP, result.armed)
        // The top-up falls TOP_UP_LEAD_MILLIS before the last armed alarm, the same rule
        // AlarmBudget.topUpAt applies.
        assertEquals(millis(day, LocalTime(last / 60, last % 60)) - AlarmBudget.TOP_UP_LEAD_MILLIS, result.topUpAtMillis)
    }
}
