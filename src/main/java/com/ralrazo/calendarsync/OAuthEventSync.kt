/*
 * Supplies ExternalEventSync's session as an OAuth access token string. openSession asks the
 * AccessTokenSource for a token without forcing a refresh, and renewSession forces one. Both map
 * the result onto RemoteApiResult.
 */
package com.ralrazo.calendarsync

import com.ralrazo.data.EventRepository
import kotlinx.datetime.LocalDate

abstract class OAuthEventSync(
    private val accessTokens: AccessTokenSource,
    repository: EventRepository,
    today: () -> LocalDate,
) : ExternalEventSync<String>(repository, today) {
    override suspend fun openSession(account: CalendarAccount): RemoteApiResult<String> =
        tokenFor(account, forceRefresh = false)

    override suspend fun renewSession(account: CalendarAccount): RemoteApiResult<String> =
        tokenFor(account, forceRefresh = true)

    private suspend fun tokenFor(
        account: CalendarAccount,
        forceRefresh: Boolean,
    ): RemoteApiResult<String> = when (val result = accessTokens.tokenFor(account, forceRefresh)) {
        is AccessTokenResult.Ok -> RemoteApiResult.Ok(result.accessToken)
        // A token source that needs the user to sign in again surfaces as Unauthorised, not as a
        // failure with a reason.
        AccessTokenResult.NeedsReauth -> RemoteApiResult.Unauthorised
        is AccessTokenResult.Failed -> RemoteApiResult.Failed(result.reason)
    }
}
