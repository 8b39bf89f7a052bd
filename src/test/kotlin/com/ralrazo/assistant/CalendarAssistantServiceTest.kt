/*
 * Tests CalendarAssistantService over an InMemoryEventRepository that is created fresh with each
 * test instance. It covers creating events, all-day events, time periods, deadlines and reminders,
 * finding and reading them, and editing, deleting and completing occurrences. Repeating events
 * come from the daily helper, a 30-minute Day rule at 07:00 from Monday, so a Monday-to-Wednesday
 * search yields three occurrences. Edits and deletes of a repeating event must throw until a scope
 * is given.
 */
package com.ralrazo.assistant

import com.ralrazo.data.CreateEventRequest
import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.models.CalendarItemKind
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CalendarAssistantServiceTest {
    private val repository = InMemoryEventRepository()
    private val service = CalendarAssistantService(repository)
    private val monday = LocalDate(2031, 3, 10)
    private val tuesday = LocalDate(2031, 3, 11)
    private val wednesday = LocalDate(2031, 3, 12)

    private fun daily(id: String, title: String) = repository.addEvent(
        CreateEventRequest(id = id, title = title, time = LocalTime(7, 0), date = monday, dslRule = "Day", duration = "30m")
    )

    @Test
    fun createdEventsAreFoundAndRead() = runBlocking<Unit> {
        val made = service.createEvent("Dentist", tuesday, LocalTime(10, 0), durationMinutes = 45, location = "High Street 2")
        // The returned AssistantEvent must echo every given detail, with the remaining fields at
        // their expected defaults and kind Event.
        assertEquals(AssistantEvent(made.event.eventId, "Dentist", tuesday, LocalTime(10, 0), 45, false, "High Street 2", null, "Event", false), made.event)
        val allDay = service.createEvent("Holiday", wednesday).event
        assertTrue(allDay.allDay)
        // An event created without a time is all day.
        assertNull(allDay.time)

        val period = service.createTimePeriod("Trip", monday, wednesday).event
        assertEquals("TimePeriod", period.kind)
        // A period whose end comes before its start is rejected.
        assertFailsWith<IllegalArgumentException> { service.createTimePeriod("Backwards", wednesday, monday) }

        // The title search ignores case.
        assertEquals(listOf("Dentist"), service.findEvents(monday, wednesday, "dentist").map { it.title })
        // The trip started before the range and still covers it.
        assertTrue("Trip" in service.findEvents(tuesday, tuesday).map { it.title })
        assertEquals("Dentist", service.getEvent(made.event.eventId).title)
        assertFailsWith<AssistantEventNotFoundException> { service.getEvent("nope") }
    }

    @Test
    fun unsaidDetailsAreDefaultedWithACaveat() = runBlocking<Unit> {
        val deadline = service.createDeadline("Taxes", wednesday)
        // A deadline given no time is set to midnight, and the result carries exactly one caveat.
        assertEquals(LocalTime(0, 0), deadline.event.time)
        assertEquals(1, deadline.caveats.size)
        val reminder = service.createReminder("Call mum", tuesday, LocalTime(18, 0), repeatsNL = "every blue moon")
        assertEquals("Reminder", reminder.event.kind)
        // A repeat phrase the service cannot read leaves the reminder non-repeating, and the
        // phrase is quoted back in a caveat.
        assertNull(reminder.event.repeatsNL)
        assertTrue(reminder.caveats.any { "every blue moon" in it })
    }

    @Test
    fun editsOfARepeatingEventNeedAScope() = runBlocking<Unit> {
        daily("gym", "Gym")
        // Naming an occurrence without a scope is ambiguous for a repeating event.
        assertFailsWith<AmbiguousEditScopeException> { service.updateEvent("gym", title = "Swim", occurrence = tuesday) }

        assertEquals("Swim", service.updateEvent("gym", title = "Swim", occurrence = tuesday, scope = EditScope.ThisInstance).event.title)
        // Only Tuesday's occurrence takes the new title.
        assertEquals(listOf("Gym", "Swim", "Gym"), service.findEvents(monday, wednesday).map { it.title })

        service.updateEvent("gym", time = LocalTime(8, 0), scope = EditScope.EveryEvent)
        // The EveryEvent scope moves the whole series, so Wednesday's occurrence now starts at
        // 08:00.
        assertEquals(LocalTime(8, 0), service.getEvent("gym", wednesday).time)

        val cancelled = service.updateEvent("gym", title = "Run", scope = EditScope.Cancel)
        // Cancel leaves the event unchanged and returns it with its old title.
        assertEquals("Gym", cancelled.event.title)

        // A one-off needs no scope: its one occurrence moves with the date.
        val once = service.createEvent("Haircut", monday, LocalTime(9, 0)).event
        assertEquals(wednesday, service.updateEvent(once.eventId, date = wednesday).event.date)
    }

    @Test
    fun deletingAsksForTheScopeFirst() = runBlocking<Unit> {
        daily("gym", "Gym")
        val asked = assertFailsWith<UnconfirmedDeleteException> { service.deleteEvent("gym", tuesday) }
        // The offered scopes must come in this order, and the message must say that nothing was
        // removed.
        assertEquals(listOf(DeleteScope.ThisOccurrence, DeleteScope.WholeSeries, DeleteScope.Cancel), asked.offered)
        assertTrue("Nothing has been deleted" in asked.message!!)
        // All three occurrences are still there after the refusal.
        assertEquals(3, service.findEvents(monday, wednesday).size)

        service.deleteEvent("gym", tuesday, DeleteScope.ThisOccurrence)
        // Only Tuesday is removed; Monday and Wednesday remain.
        assertEquals(listOf(monday, wednesday), service.findEvents(monday, wednesday).map { it.date })

        service.deleteEvent("gym", scope = DeleteScope.WholeSeries)
        // Deleting the whole series removes the event itself.
        assertFailsWith<AssistantEventNotFoundException> { service.getEvent("gym") }
    }

    @Test
    fun onlyCompletableKindsCanBeMarkedDone() = runBlocking<Unit> {
        val reminder = service.createReminder("Pills", tuesday, LocalTime(8, 0)).event
        service.completeOccurrence(reminder.eventId, tuesday)
        assertTrue(service.getEvent(reminder.eventId, tuesday).isCompleted)
        // Passing done = false undoes the completion.
        service.completeOccurrence(reminder.eventId, tuesday, done = false)
        assertFalse(service.getEvent(reminder.eventId, tuesday).isCompleted)

        val event = service.createEvent("Lunch", tuesday, LocalTime(12, 0)).event
        // A plain Event is not a completable kind, so completing it throws.
        assertFailsWith<IllegalArgumentException> { service.completeOccurrence(event.eventId, tuesday) }
        assertEquals(CalendarItemKind.Event.name, event.kind)
    }
}
