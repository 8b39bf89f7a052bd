package com.ralrazo

import com.ralrazo.data.CreateEventRequest
import com.ralrazo.data.InMemoryEventRepository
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
        val before = LoggerConfiguration.eventLife
        val scope = CoroutineScope(Job())
        try {
            startRepositoryWork(repository, scope)
            assertEquals(EventLife.OneOff(LocalDate(2026, 3, 4)), LoggerConfiguration.eventLife("dentist", 0L))
            assertIs<EventLife.Recurring>(LoggerConfiguration.eventLife("swim", 0L))
            // An id the calendar no longer holds counts from its last line.
            assertEquals(EventLife.Gone(lastLineAt = 42L), LoggerConfiguration.eventLife("deleted", 42L))
        } finally {
            scope.cancel()
            LoggerConfiguration.eventLife = before
        }
    }
}
