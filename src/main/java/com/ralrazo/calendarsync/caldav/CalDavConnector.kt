/*
 * Connects an account to a CalDAV server with a password instead of OAuth, then lists its
 * calendars. Sign-in picks a server URL, lists calendars there with the given credentials, builds
 * the account and only then stores the password in the shared token store. Later listing and
 * forgetting read or clear that stored password by account id, so listCalendars works only after a
 * successful signIn and before forget.
 */
package com.ralrazo.calendarsync.caldav

import com.ralrazo.calendarsync.CalendarAccount
import com.ralrazo.calendarsync.CalendarAccountTokens
import com.ralrazo.calendarsync.CalendarConnector
import com.ralrazo.calendarsync.CalendarProvider
import com.ralrazo.calendarsync.RemoteCalendar
import com.ralrazo.calendarsync.SignInOutcome
import com.ralrazo.calendarsync.SignInRequest
import com.ralrazo.calendarsync.SyncScope

/**
 * Signs in to a CalDAV server and lists its calendars.
 *
 * CalDAV is the one [CalendarConnector] that isn't OAuth: the user hands over an email and
 * password, which is kept for later calls.
 */
class CalDavConnector(
    private val client: CalDavClient,
    private val discovery: CalDavDiscovery,
    private val tokens: CalendarAccountTokens,
) : CalendarConnector {

    override suspend fun signIn(request: SignInRequest): SignInOutcome {
        if (request !is SignInRequest.Password) {
            return SignInOutcome.Failed("This provider does not sign in with a password.")
        }
        // Errors here come from resolving or discovering the server, so any failure reason is
        // dropped and reported as ServerNotFound.
        val server = when (val result = resolveServer(request)) {
            is CalDavResult.Ok -> result.value
            CalDavResult.Unauthorised -> return SignInOutcome.WrongPassword
            is CalDavResult.Failed -> return SignInOutcome.ServerNotFound
        }

        return when (val result = client.listCalendars(server, request.emailAddress, request.password)) {
            is CalDavResult.Ok -> {
                val calendars = result.value
                // An empty listing is treated as a failure, so no account is created and no
                // password is saved.
                if (calendars.isEmpty()) {
                    return SignInOutcome.Failed("Signed in, but that account has no calendars.")
                }
                val account = CalendarAccount(
                    id = accountIdFor(request.provider, request.emailAddress, server),
                    provider = request.provider,
                    emailAddress = request.emailAddress,
                    direction = request.direction,
                    grantedScope = SyncScope.requiredFor(request.direction),
                    addNewEventsByDefault = request.addNewEvents,
                    serverUrl = server,
                )
                // The password is stored only after listing has succeeded with at least one
                // calendar, so failed sign-ins leave nothing in the token store.
                tokens.savePassword(account.id, request.password)
                SignInOutcome.Connected(
                    account = account,
                    calendars = calendars.map { it.toRemoteCalendar(account.id) }.withFirstAsPrimary(),
                )
            }
            CalDavResult.Unauthorised -> SignInOutcome.WrongPassword
            is CalDavResult.Failed -> SignInOutcome.Failed(result.reason)
        }
    }

    override suspend fun listCalendars(account: CalendarAccount): List<RemoteCalendar> {
        // A missing server URL or stored password gives an empty list rather than an error, for
        // example after forget.
        val server = account.serverUrl ?: return emptyList()
        val password = tokens.password(account.id) ?: return emptyList()
        val result = client.listCalendars(server, account.emailAddress, password)
        // Unauthorised and Failed results also give an empty list, so callers cannot tell them
        // apart from an account with no calendars.
        return if (result is CalDavResult.Ok) {
            result.value.map { it.toRemoteCalendar(account.id) }.withFirstAsPrimary()
        } else {
            emptyList()
        }
    }

    override suspend fun forget(account: CalendarAccount) {
        tokens.forget(account.id)
    }

    /** Uses the provider's fixed server, then the one the user entered, and only then discovery. */
    private suspend fun resolveServer(request: SignInRequest.Password): CalDavResult<String> {
        request.provider.fixedServerUrl?.let { return CalDavResult.Ok(it) }
        // A blank entered URL counts as absent and falls through to discovery.
        request.serverUrl?.takeIf { it.isNotBlank() }?.let { return CalDavResult.Ok(it.trim()) }
        return discovery.discover(request.emailAddress, request.password)
    }

    /** Stable per (provider, mailbox, server host). */
    private fun accountIdFor(provider: CalendarProvider, emailAddress: String, serverUrl: String): String {
        val host = serverUrl.substringAfter("://").substringBefore('/').lowercase()
        return "${provider.name.lowercase()}:${emailAddress.lowercase()}@$host"
    }
}
