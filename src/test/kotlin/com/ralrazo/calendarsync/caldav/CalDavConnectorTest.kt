/*
 * Calls CalDavConnector directly with a password request against Radicale. Tokens are kept through
 * a FileSecretStore in a temporary folder that is deleted after each test. Checks four things: the
 * account id and calendars from sign-in, the stored password, relisting later with that password,
 * and that forget removes the password. An account with only task lists fails to connect.
 */
package com.ralrazo.calendarsync.caldav

import com.ralrazo.calendarsync.CalendarAccountTokens
import com.ralrazo.calendarsync.CalendarProvider
import com.ralrazo.calendarsync.SignInOutcome
import com.ralrazo.calendarsync.SignInRequest
import com.ralrazo.calendarsync.SyncDirection
import com.ralrazo.securestorage.FileSecretStore
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Signing in to a CalDAV account with a password, against a Radicale server the test starts. */
class CalDavConnectorTest {

    /**
     * A new folder for each test instance, removed in removeSecrets.
     */
    private val secretsFolder = Files.createTempDirectory("secrets").toFile()
    private val tokens = CalendarAccountTokens(FileSecretStore(secretsFolder))
    private val client = CalDavClient(calDavHttpClient())
    /**
     * Discovery and the connector share one CalDavClient.
     */
    private val connector = CalDavConnector(client, CalDavDiscovery(client), tokens)

    @AfterTest
    fun removeSecrets() {
        secretsFolder.deleteRecursively()
    }

    /**
     * The password defaults to the server's, and addNewEvents is false, which the account's
     * addNewEventsByDefault should echo.
     */
    private fun passwordRequest(server: Radicale, password: String = server.password) = SignInRequest.Password(
        CalendarProvider.CalDav, SyncDirection.BothWays, server.user, password, server.url, addNewEvents = false,
    )

    @Test
    fun anAccountConnectsWithItsCalendarsAndCanListThemAgainLater() = runBlocking {
        Radicale(
            calendars = mapOf(
                "home" to Radicale.eventCalendar("Home"),
                "work" to Radicale.eventCalendar("Work", "#3366ccff"),
                "chores" to Radicale.taskList("Chores"),
            ),
        ).use { server ->
            val outcome = assertIs<SignInOutcome.Connected>(connector.signIn(passwordRequest(server)))

            val account = outcome.account
            // One account per provider, mailbox and server host.
            assertEquals("caldav:${server.user}@127.0.0.1:${server.port}", account.id)
            assertEquals(false, account.addNewEventsByDefault)
            // Two calendars, because the task list is left out. Only the first is primary.
            assertEquals(listOf(true, false), outcome.calendars.map { it.isPrimary })
            // Sign-in stores the password under the account id.
            assertEquals(server.password, tokens.password(account.id))

            // Later listings sign in with the kept password.
            assertEquals(outcome.calendars, connector.listCalendars(account))

            // After forget the password is gone, and listing gives an empty list rather than
            // failing.
            connector.forget(account)
            assertNull(tokens.password(account.id))
            assertTrue(connector.listCalendars(account).isEmpty())
        }
    }

    @Test
    fun anAccountWithNoCalendarsDoesNotConnect() = runBlocking {
        Radicale(calendars = mapOf("chores" to Radicale.taskList("Chores"))).use { server ->
            val outcome = assertIs<SignInOutcome.Failed>(connector.signIn(passwordRequest(server)))

            // The sign-in itself succeeds, but a server whose only collection holds tasks counts
            // as having no calendars.
            assertEquals("Signed in, but that account has no calendars.", outcome.reason)
        }
    }
}
