/*
 * Checks TaskAlerts.next, which gives one ring for each alerted task of an event at the task's
 * next open occurrence. The event is a daily gym session at 08:00 starting Monday the 10th. Tasks
 * are attached by copying the stored event, a TaskTick marks a task done for one occurrence, and
 * the completed set removes whole occurrences.
 */
package com.ralrazo.alarm

import com.example.cal.RuleOutput
import com.ralrazo.data.CreateEventRequest
import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.data_classes.Duration
import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventTask
import com.ralrazo.models.EventTasks
import com.ralrazo.models.NotificationTriggerType
import com.ralrazo.models.OccurrenceKey
import com.ralrazo.models.TaskTick
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlin.test.Test
import kotlin.test.assertEquals

class TaskAlertsTest {
    private val zone = TimeZone.currentSystemDefault()
    private val monday = LocalDate(2031, 3, 10)
    /**
     * The alert fires thirty minutes before the event, so each expected ring is at 07:30.
     */
    private val alert = EventAlert(id = "t", triggerType = NotificationTriggerType.BEFORE_EVENT, timeOffsetMinutes = Duration(minutes = 30))

    @Test
    fun eachTaskRingsAtItsNextOccurrenceNotYetTickedOrDone() {
        // Pack applies to every occurrence, Stretch only to the one on the 12th, and Plain has no
        // alert, so it is expected never to ring.
        val tasks = EventTasks(listOf(
            EventTask("pack", "Pack", alert = alert),
            EventTask("stretch", "Stretch", occurrence = RuleOutput(LocalDate(2031, 3, 12)), alert = alert),
            EventTask("plain", "Plain"),
        ))
        val gym = InMemoryEventRepository().addEvent(
            CreateEventRequest(id = "gym", title = "Gym", time = LocalTime(8, 0), date = monday, dslRule = "Day")
        ).copy(tasks = tasks)
        // Now is noon on the Sunday before, so Monday's occurrence is still ahead.
        val now = LocalDateTime(2031, 3, 9, 12, 0).toInstant(zone)
        // Pack is ticked for Monday, so its next ring moves to Tuesday the 11th.
        val ticks = setOf(TaskTick("pack", OccurrenceKey("gym", monday)))

        val rings = TaskAlerts.next(listOf(gym), ticks, completed = emptySet(), now = now)
        assertEquals(
            listOf("Pack" to LocalDateTime(2031, 3, 11, 7, 30), "Stretch" to LocalDateTime(2031, 3, 12, 7, 30)),
            rings.map { it.alert.name to kotlin.time.Instant.fromEpochMilliseconds(it.alert.triggerAtMillis).toLocalDateTime(zone) },
        )
        // A completed occurrence takes its tasks with it; drafts and kinds without tasks ring for none.
        val tuesdayDone = setOf(OccurrenceKey("gym", LocalDate(2031, 3, 11)))
        // With Tuesday completed as well, the earliest ring falls on the 12th.
        assertEquals(LocalDate(2031, 3, 12), TaskAlerts.next(listOf(gym), ticks, tuesdayDone, now).first().alert.occurrence.date)
        // Both a draft copy and a Reminder-kind copy must produce no rings at all.
        assertEquals(emptyList(), TaskAlerts.next(listOf(gym.copy(draft = true), gym.copy(kind = CalendarItemKind.Reminder)), ticks, emptySet(), now))
    }
}
