package com.ralrazo.calendarsync

import com.ralrazo.calendarsync.caldav.calDavHttpClient
import com.ralrazo.data.EventRepository
import com.ralrazo.securestorage.platformSecretStore

import io.ktor.client.HttpClient

import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger

/**
 * Composition root for the calendar-sync engine: wires the OAuth token endpoint, token source
 * and per-provider external-event sync against one repository.
 */
class AccountSyncEngine(
    repository: EventRepository,
    tokens: CalendarAccountTokens = CalendarAccountTokens(platformSecretStore()),
    val credentials: CalendarSyncCredentials = buildCalendarSyncCredentials(),
    val http: HttpClient = calDavHttpClient(),
    clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    val googleAuthorizer: GoogleAuthorizer? = platformGoogleAuthorizer(),
) {
    // The same store instance the token source reads and writes, so callers see its cached tokens.
    val tokens: CalendarAccountTokens = tokens

    // The endpoint and token source share one clock, so stamped expiries and expiry checks agree.
    val tokenEndpoint: TokenEndpoint = TokenEndpoint(http, clock)

    /** Obtains a live access token, preferring a cached one and silently refreshing when needed. */
    val accessTokens: AccessTokenSource =
        AccessTokenSource(credentials, tokens, tokenEndpoint, googleAuthorizer, clock)

    val googleClient: GoogleCalendarClient = GoogleCalendarClient(http)

    // Both syncs share one token source and repository. A provider missing from this map has no
    // event sync.
    val eventSyncs: Map<CalendarProvider, ExternalEventSync<*>> =
        mapOf(
            CalendarProvider.Google to GoogleEventSync(googleClient, accessTokens, repository),
            CalendarProvider.Microsoft to
                MicrosoftEventSync(MicrosoftGraphClient(http), accessTokens, repository),
        )

}

/**
 * Executes one background-sync pass across every enabled account that does not
 * need reauthorization, using the platform [eventSyncs] providers. Per-account
 * failures are isolated: a single throwing account reports [EventSyncResult.Failed]
 * and the pass continues. A `NeedsReauth` outcome flips the account's flag.
 */
public suspend fun syncAllAccounts(
    repository: EventRepository,
    eventSyncs: Map<CalendarProvider, ExternalEventSync<*>>,
): Map<String, EventSyncResult> {
    val results = mutableMapOf<String, EventSyncResult>()
    for (account in repository.getCalendarAccounts()) {
        // Disabled accounts and accounts already flagged for reauthorization are skipped and get
        // no entry in the result.
        if (!account.enabled || account.needsReauth) continue
        // An account whose provider has no registered sync is skipped silently and also gets no
        // result entry.
        val sync = eventSyncs[account.provider] ?: continue
        @Suppress("TooGenericExceptionCaught") // a single account must not sink the pass
        val result = try {
            sync.sync(account, repository.getRemoteCalendars(account.id))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            EventSyncResult.Failed(e.message ?: e.toString())
        }
        // Persisting the flag makes later passes skip this account.
        if (result is EventSyncResult.NeedsReauth) {
            repository.saveCalendarAccount(account.copy(needsReauth = true))
        }
        Logger.debug(LogTags.CALENDAR_SYNC, "background sync ${account.id}: $result")
        results[account.id] = result
    }
    return results
}
