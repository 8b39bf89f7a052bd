package com.ralrazo.calendarsync.caldav

import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class CalDavClientTest {

    @Test
    fun listsTheEventCalendarsOfTheSignedInUser() = runBlocking {
        Radicale(
            calendars = mapOf(
                "work" to Radicale.eventCalendar("Work", "#3366ccff"),
                "chores" to Radicale.taskList("Chores"),
            ),
        ).use { server ->
            val result = CalDavClient(calDavHttpClient()).listCalendars(server.url, server.user, server.password)

            // The task list is left out; the colour loses its alpha.
            assertEquals(
                CalDavResult.Ok(listOf(DavCalendar("${server.url}/${server.user}/work/", "Work", "#3366CC", readOnly = false))),
                result,
            )
        }
    }

    @Test
    fun aWrongPasswordIsUnauthorised() = runBlocking {
        Radicale().use { server ->
            val result = CalDavClient(calDavHttpClient()).listCalendars(server.url, server.user, "not it")

            assertEquals(CalDavResult.Unauthorised, result)
        }
    }
}
