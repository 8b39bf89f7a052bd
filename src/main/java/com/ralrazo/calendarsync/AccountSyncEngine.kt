package com.ralrazo.calendarsync

import com.ralrazo.calendarsync.caldav.calDavHttpClient
import com.ralrazo.data.EventRepository
import com.ralrazo.securestorage.platformSecretStore

import io.ktor.client.HttpClient

import kotlin.time.Clock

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
