/*
 * Checks the background work started at launch, which writes into shared globals: the logger's
 * event-life lookup, the rule expander's category source and home place, and the export factory's
 * repository. Each test saves or resets those globals in `finally` and cancels its own coroutine
 * scope, so later tests see them unchanged. The tests use an in-memory repository filled with
 * one-off and weekly events.
 */
package com.ralrazo

import com.ralrazo.data.CoreRuleOccurrenceExpander
import com.ralrazo.data.CreateEventRequest
import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.data.location.Location
import com.ralrazo.ui.new_event.CalendarExporterFactory
import com.example.cal.CategoryDateProvider
import com.example.cal.GeoPoint
import com.example.cal.SelectorRef
import com.ralrazo.logger.LoggerConfiguration
import com.ralrazo.logger.retention.EventLife
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertSame

/** The work the start sets going over the stored calendar. */
class AppWorkTest {

    @Test
    fun logLinesOfAnEventAreKeptAsLongAsTheCalendarSaysTheEventLives() {
        val repository = InMemoryEventRepository()
        repository.addEvent(
            CreateEventRequest(id = "dentist", title = "Dentist", time = LocalTime(9, 0), date = LocalDate(2026, 3, 4), duration = "1h"),
        )
        repository.addEvent(
            CreateEventRequest(id = "swim", title = "Swim", time = LocalTime(7, 0), date = LocalDate(2026, 1, 5), dslRule = "Mon", duration = "1h"),
        )
        // `eventLife` is global, so its value is kept to be put back once the test ends.
        val before = LoggerConfiguration.eventLife
        val scope = CoroutineScope(Job())
        try {
            startRepositoryWork(repository, scope)
            // A one-off event lives until its date; the second argument is only the time of the
            // last log line.
            assertEquals(EventLife.OneOff(LocalDate(2026, 3, 4)), LoggerConfiguration.eventLife("dentist", 0L))
            assertIs<EventLife.Recurring>(LoggerConfiguration.eventLife("swim", 0L))
            // An id the calendar no longer holds counts from its last line.
            assertEquals(EventLife.Gone(lastLineAt = 42L), LoggerConfiguration.eventLife("deleted", 42L))
        } finally {
            scope.cancel()
            LoggerConfiguration.eventLife = before
        }
    }

    @Test
    fun startLetsRulesReachOtherEventsAndHomeAndGivesTheExportAccountsTheCalendar() {
        // `setupCompleted` is set so that the start work treats the calendar as set up.
        val state = CalendarState(InMemoryEventRepository().apply { setupCompleted = true })
        val swim = state.repository.addEvent(
            CreateEventRequest(id = "swim", title = "Swim", time = LocalTime(7, 0), date = LocalDate(2026, 1, 5), dslRule = "Mon", duration = "1h"),
        )
        val before = LoggerConfiguration.eventLife
        val scope = CoroutineScope(Job())
        try {
            startAppWork(state, scope)
            // `Event(Swim)` in a rule finds the Swim series' Mondays.
            val days = CoreRuleOccurrenceExpander.categoryDateProvider
                .selectorDates(SelectorRef(SelectorRef.Kind.EVENT, "Swim"), null, LocalDate(2026, 1, 1), LocalDate(2026, 1, 31))
            // The Swim series repeats every Monday from 5 Jan 2026, so January yields the 5th,
            // 12th, 19th and 26th.
            assertEquals(listOf(5, 12, 19, 26), days.map { it.day })
            // Home picked in setup is where sun-time rules are worked out.
            state.setHome(Location("Home", latitude = 51.5, longitude = -0.1))
            assertEquals(GeoPoint(51.5, -0.1), CoreRuleOccurrenceExpander.placeOf(swim))
            // The export side must see the very same repository instance, not a copy.
            assertSame(state.repository, CalendarExporterFactory.repository)
        } finally {
            scope.cancel()
            // Each global set by the start work goes back to its empty form, so tests run in any
            // order see no leftover wiring.
            CoreRuleOccurrenceExpander.categoryDates = CategoryDateProvider.Empty
            CoreRuleOccurrenceExpander.setHomePlace { null }
            CalendarExporterFactory.repository = null
            LoggerConfiguration.eventLife = before
        }
    }
}
