/*
 * Runs syncAllAccounts over five Google accounts in an InMemoryEventRepository, with ScriptedSync
 * as the provider so each account's session can succeed, be refused or throw. It checks that
 * results are keyed by account and that only the enabled calendars of a working session are read.
 * It also checks that a refusal flags the account for sign-in, while a thrown error is reported as
 * a failure without that flag.
 */
package com.ralrazo.calendarsync

import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.ics.ImportedCopy
import com.example.cal.ics.IcsEvent
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The background pass over every account. */
class AccountSyncPassTest {

    /** A provider whose answer for each account is set by the test. */
    private class ScriptedSync(
        repository: InMemoryEventRepository,
        private val sessions: Map<String, () -> RemoteApiResult<String>>,
    ) : ExternalEventSync<String>(repository, { LocalDate(2025, 6, 1) }) {
        // Records the calendar ids passed to fetchEvents, in call order.
        val read = mutableListOf<String>()
        // Each session comes from the account's scripted lambda, and getValue throws for an
        // account that has no script.
        override suspend fun openSession(account: CalendarAccount) = sessions.getValue(account.id)()
        // Every fetch returns no events.
        override suspend fun fetchEvents(session: String, calendar: RemoteCalendar, from: LocalDate, until: LocalDate) =
            RemoteApiResult.Ok(emptyList<ImportedCopy>()).also { read += calendar.calendarId }
        override suspend fun sendEvent(session: String, calendarId: String, localId: String, event: IcsEvent) =
            RemoteApiResult.Ok(Unit)
        override suspend fun makeCalendar(session: String, name: String) = RemoteApiResult.Ok(name)
        override suspend fun fetchCalendars(session: String, account: CalendarAccount) =
            RemoteApiResult.Ok(emptyList<RemoteCalendar>())
    }

    /**
     * Builds a Google account; enabled and needsReauth decide whether the pass touches it.
     */
    private fun account(id: String, enabled: Boolean = true, needsReauth: Boolean = false) =
        CalendarAccount(id, CalendarProvider.Google, "$id@mail.example", enabled = enabled, needsReauth = needsReauth)

    @Test
    fun eachAccountIsSyncedOnItsOwnAndARefusedOneIsFlagged() = runBlocking {
        val repository = InMemoryEventRepository()
        listOf(account("ok"), account("refused"), account("broken"), account("off", enabled = false), account("stale", needsReauth = true))
            .forEach { repository.saveCalendarAccount(it) }
        // Only home is enabled for ok, so work must not be fetched.
        repository.saveRemoteCalendars("ok", listOf(RemoteCalendar("ok", "home", "Home", enabled = true), RemoteCalendar("ok", "work", "Work")))
        listOf("refused", "broken").forEach { repository.saveRemoteCalendars(it, listOf(RemoteCalendar(it, "home", "Home", enabled = true))) }
        // The broken script throws through error instead of returning a RemoteApiResult.
        val sync = ScriptedSync(
            repository,
            mapOf(
                "ok" to { RemoteApiResult.Ok("token") },
                "refused" to { RemoteApiResult.Unauthorised },
                "broken" to { error("no network") },
            ),
        )

        val results = syncAllAccounts(repository, mapOf(CalendarProvider.Google to sync))

        // Disabled accounts and those already waiting for a sign-in are left alone.
        assertEquals(setOf("ok", "refused", "broken"), results.keys)
        assertEquals(EventSyncResult.Ok(0, 1, 0), results["ok"])
        // Only the enabled home calendar of the working account is fetched.
        assertEquals(listOf("home"), sync.read)
        // An Unauthorised session is turned into NeedsReauth.
        assertEquals(EventSyncResult.NeedsReauth, results["refused"])
        // A thrown exception is reported as Failed, carrying its message.
        assertEquals(EventSyncResult.Failed("no network"), results["broken"])
        // The refused account is saved with needsReauth set.
        assertTrue(repository.getCalendarAccounts().single { it.id == "refused" }.needsReauth)
        // The broken account stays unflagged, so a network error does not ask for a new sign-in.
        assertEquals(false, repository.getCalendarAccounts().single { it.id == "broken" }.needsReauth)
    }
}
