/*
 * Drives CalendarAccountsState with a real CalDavConnector against a Radicale process. Passwords
 * go into an in-memory SecretStore and events into an InMemoryEventRepository. The state's calls
 * launch work into a scope whose parent is `job`, and settle joins every child of that job so
 * assertions see the finished work. One test instead builds the state on a hand-run executor with
 * a fake ExternalEventSync, so it can call twice before any launched work starts.
 */
package com.ralrazo.calendarsync.caldav

import com.example.cal.ics.IcsEvent
import com.ralrazo.calendarsync.CalendarAccount
import com.ralrazo.calendarsync.CalendarAccountTokens
import com.ralrazo.calendarsync.CalendarAccountsState
import com.ralrazo.calendarsync.CalendarProvider
import com.ralrazo.calendarsync.ExternalEventSync
import com.ralrazo.calendarsync.RemoteApiResult
import com.ralrazo.calendarsync.RemoteCalendar
import com.ralrazo.calendarsync.SignInOutcome
import com.ralrazo.calendarsync.SyncDirection
import com.ralrazo.calendarsync.SyncScope
import com.ralrazo.calendarsync.TagOrigin
import com.ralrazo.data.InMemoryEventRepository
import com.ralrazo.ics.ImportedCopy
import com.ralrazo.models.EventTag
import com.ralrazo.securestorage.SecretStore
import com.ralrazo.ui.colours.Colour
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import java.util.concurrent.Executor
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Connecting a CalDAV account with a password, against a Radicale server the test starts. */
class CalDavAccountTest {

    /** Secrets held in memory for the test. */
    private class MemorySecrets : SecretStore {
        /**
         * Left open so tests can check whether any password was kept or removed.
         */
        val values = mutableMapOf<String, ByteArray>()
        /**
         * A second put under the same alias replaces the first.
         */
        override fun put(alias: String, value: ByteArray) { values[alias] = value }
        override fun get(alias: String): ByteArray? = values[alias]
        override fun remove(alias: String) { values.remove(alias) }
    }

    /**
     * Parent of every coroutine the state launches, which is how settle finds them to join.
     */
    private val job = Job()
    private val secrets = MemorySecrets()
    private val repository = InMemoryEventRepository()

    /**
     * Builds a fresh state on the repository, secrets and job this test instance shares.
     */
    private fun accountsState(): CalendarAccountsState {
        val client = CalDavClient(calDavHttpClient())
        val connector = CalDavConnector(client, CalDavDiscovery(client), CalendarAccountTokens(secrets))
        // A fixed tag named "Work", so a calendar with that display name can be matched to it.
        val work = EventTag.fixed("work", "Work", Colour(0x33, 0x66, 0xCC))
        return CalendarAccountsState(repository, CoroutineScope(Dispatchers.IO + job), connector, tags = { listOf(work) })
    }

    /** Waits for what the state launched. */
    private fun settle() = runBlocking { job.children.forEach { it.join() } }

    /**
     * Connects, lists the calendars, changes settings, then relists and reconnects to check the
     * settings survive.
     */
    @Test
    fun anAccountConnectsListsItsCalendarsAndKeepsItsSettings() {
        Radicale(
            calendars = mapOf(
                "home" to Radicale.eventCalendar("Home"),
                "work" to Radicale.eventCalendar("Work", "#3366ccff"),
                "chores" to Radicale.taskList("Chores"),
            ),
        ).use { server ->
            val state = accountsState()
            // The user name is padded with spaces. The account's emailAddress below equals the
            // bare name, so the name is trimmed.
            state.connectWithPassword(CalendarProvider.CalDav, SyncDirection.BothWays, " ${server.user} ", server.password, server.url)
            settle()

            // `single` also checks that exactly one account was made.
            val account = state.accounts.single()
            assertEquals(server.user, account.emailAddress)
            assertEquals(server.url, account.serverUrl)
            assertEquals(SyncDirection.BothWays, account.direction)
            assertEquals(SyncScope.ReadWrite, account.grantedScope)
            // The password is kept, so the calendars can be listed again later.
            assertTrue(secrets.values.isNotEmpty())

            // The task list is left out; the first calendar is the primary and the only one on;
            // the calendar named like a tag takes it.
            val calendars = state.calendarsFor(account.id)
            // Only Home and Work remain, because the task list holds VTODO only. The list is
            // sorted because its order is not what is asserted.
            assertEquals(listOf("Home", "Work"), calendars.map { it.displayName }.sorted())
            // Of the two, only the first listed calendar is enabled.
            assertEquals(listOf(calendars.first().calendarId), calendars.filter { it.enabled }.map { it.calendarId })
            val workCalendar = calendars.single { it.displayName == "Work" }
            assertEquals("Work" to TagOrigin.Matched, workCalendar.tagName to workCalendar.tagOrigin)
            // The props colour "#3366ccff" comes back as "#3366CC": alpha dropped, upper case.
            assertEquals("#3366CC", workCalendar.colourHex)

            // Settings the person changes survive a re-listing and a reconnect.
            val other = calendars.first { !it.enabled }
            // Enables the second calendar, retags Work as Gym, switches to one way and stops
            // adding new events, then relists and reconnects.
            state.setCalendarIncluded(account.id, other.calendarId, true)
            state.setCalendarTag(account.id, workCalendar.calendarId, "Gym")
            state.setDirection(account.id, SyncDirection.OneWay)
            state.setAddNewEvents(account.id, false)
            state.refreshCalendars(account.id)
            settle()
            // Reconnecting with the same user and server must update the existing account, not add
            // a second one, as `single` below checks.
            state.connectWithPassword(CalendarProvider.CalDav, SyncDirection.OneWay, server.user, server.password, server.url)
            settle()

            val kept = state.accounts.single()
            assertEquals(SyncDirection.OneWay, kept.direction)
            // The add-new-events choice survives both the relisting and the reconnect.
            assertEquals(false, kept.addNewEventsByDefault)
            val keptCalendars = state.calendarsFor(kept.id)
            // The calendar enabled by hand stays enabled.
            assertTrue(keptCalendars.all { it.enabled })
            // The hand-chosen tag replaces the matched one, and its origin changes to Chosen.
            assertEquals("Gym" to TagOrigin.Chosen, keptCalendars.single { it.displayName == "Work" }.let { it.tagName to it.tagOrigin })
        }
    }

    @Test
    fun theLastIncludedCalendarStaysIncluded() {
        Radicale(calendars = mapOf("home" to Radicale.eventCalendar("Home"))).use { server ->
            val state = accountsState()
            state.connectWithPassword(CalendarProvider.CalDav, SyncDirection.OneWay, server.user, server.password, server.url)
            settle()
            val account = state.accounts.single()
            val only = state.calendarsFor(account.id).single()

            // Turning off the only calendar is refused. The check reads the state straight after,
            // with no settle.
            state.setCalendarIncluded(account.id, only.calendarId, false)

            assertTrue(state.calendarsFor(account.id).single().enabled)
        }
    }

    @Test
    fun aWrongPasswordConnectsNothingAndKeepsNothing() {
        Radicale(calendars = mapOf("home" to Radicale.eventCalendar("Home"))).use { server ->
            val state = accountsState()
            // "guess" is not the server's password.
            state.connectWithPassword(CalendarProvider.CalDav, SyncDirection.OneWay, server.user, "guess", server.url)
            settle()

            assertEquals(SignInOutcome.WrongPassword, state.lastFailure)
            assertTrue(state.accounts.isEmpty())
            // A failed sign-in leaves no password behind.
            assertTrue(secrets.values.isEmpty())
        }
    }

    /**
     * Two calls before any launched work runs must still make only one calendar.
     */
    @Test
    fun aSecondTapBeforeTheFirstStartsMakesNoSecondCalendar() {
        // Names passed to makeCalendar, in call order.
        val made = mutableListOf<String>()
        // Every call succeeds with an empty or fixed result, so only the calendar-making path
        // matters here.
        val sync = object : ExternalEventSync<String>(repository) {
            override suspend fun openSession(account: CalendarAccount) = RemoteApiResult.Ok("session")
            override suspend fun fetchEvents(session: String, calendar: RemoteCalendar, from: LocalDate, until: LocalDate) =
                RemoteApiResult.Ok(emptyList<ImportedCopy>())
            override suspend fun sendEvent(session: String, calendarId: String, localId: String, event: IcsEvent) = RemoteApiResult.Ok(Unit)
            override suspend fun makeCalendar(session: String, name: String) = RemoteApiResult.Ok(name).also { made += name }
            override suspend fun fetchCalendars(session: String, account: CalendarAccount) = RemoteApiResult.Ok(emptyList<RemoteCalendar>())
        }
        // The account "a" is saved straight into the repository the state is built on.
        repository.saveCalendarAccount(CalendarAccount("a", CalendarProvider.CalDav, "a@mail.example"))
        // Launched work waits here until the test runs it.
        val queued = ArrayDeque<Runnable>()
        val client = CalDavClient(calDavHttpClient())
        // This executor only queues runnables, so nothing launched runs until the loop below.
        val state = CalendarAccountsState(
            repository, CoroutineScope(Executor { queued += it }.asCoroutineDispatcher()),
            CalDavConnector(client, CalDavDiscovery(client), CalendarAccountTokens(secrets)), tags = { emptyList() },
            eventSyncs = mapOf(CalendarProvider.CalDav to sync),
        )

        // Both calls return before either one's launched work has started.
        state.createWriteCalendar("a", "Trips")
        state.createWriteCalendar("a", "Trips")
        // Runs queued work first in, first out until the queue is empty, including any work queued
        // while running.
        while (queued.isNotEmpty()) queued.removeFirst().run()

        assertEquals(listOf("Trips"), made)
    }

    @Test
    fun disconnectingForgetsTheAccountAndItsPassword() {
        Radicale(calendars = mapOf("home" to Radicale.eventCalendar("Home"))).use { server ->
            val state = accountsState()
            state.connectWithPassword(CalendarProvider.CalDav, SyncDirection.OneWay, server.user, server.password, server.url)
            settle()

            // keepEvents is true, yet the account and its password must both go.
            state.disconnect(state.accounts.single().id, keepEvents = true)
            settle()

            assertTrue(state.accounts.isEmpty())
            assertTrue(secrets.values.isEmpty())
        }
    }
}
