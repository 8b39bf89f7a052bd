package com.ralrazo.calendarsync

/**
 * Resolves a valid API access token for a calendar account, preferring a cached one and silently
 * refreshing when needed. An `invalid_grant` from the token endpoint is reported as
 * [AccessTokenResult.NeedsReauth] rather than an error, so the UI can prompt a reconnect.
 *
 * Google accounts are authorized through [googleAuthorizer] when one is available; every other
 * account obtains its access token from a stored refresh token.
 */
class AccessTokenSource(
    private val credentials: CalendarSyncCredentials,
    private val tokens: CalendarAccountTokens,
    private val endpoint: TokenEndpoint,
    private val googleAuthorizer: GoogleAuthorizer? = null,
    private val nowEpochMillis: () -> Long,
) {
    suspend fun tokenFor(
        account: CalendarAccount,
        /** Drop a held token and obtain a fresh one, e.g. after the API rejected it expired. */
        forceRefresh: Boolean = false,
    ): AccessTokenResult {
        // Fast path: a token still within its expiry needs no network round-trip. A forced
        // refresh skips it so a token the API just rejected is actually replaced.
        if (!forceRefresh) {
            // The clock is read on each call, so expiry is judged against the current time.
            val cached = tokens.validAccessToken(account.id, nowEpochMillis())
            if (cached != null) return AccessTokenResult.Ok(cached)
        }

        val authorizer = googleAuthorizer
        // A Google account with no authorizer available falls through to the refresh-token path
        // below.
        if (authorizer != null && account.provider == CalendarProvider.Google) {
            return authorizeSilently(authorizer, account, forceRefresh)
        }
        return refresh(account)
    }

    private suspend fun refresh(account: CalendarAccount): AccessTokenResult {
        val refreshToken =
            tokens.refreshToken(account.id)
                ?: return AccessTokenResult.NeedsReauth

        val config = OAuthConfigs.forBrowserProvider(credentials, account.provider, account.grantedScope)
        return when (val result = endpoint.refresh(config, refreshToken)) {
            is TokenResult.Ok -> {
                // Caching before returning lets later calls take the fast path until this token
                // expires.
                tokens.cacheAccessToken(account.id, result.tokens)
                AccessTokenResult.Ok(result.tokens.accessToken)
            }
            // A revoked or expired grant asks for a reconnect, not a retry.
            TokenResult.InvalidGrant -> AccessTokenResult.NeedsReauth
            is TokenResult.Failed -> AccessTokenResult.Failed(result.reason)
        }
    }

    /**
     * Obtains a token with no UI. A forced call first drops any held token from the native SDK so
     * a rejected one is not returned again. Consent is never requested, so a grant that needs the
     * user surfaces as [AccessTokenResult.NeedsReauth].
     */
    private suspend fun authorizeSilently(
        authorizer: GoogleAuthorizer,
        account: CalendarAccount,
        forceRefresh: Boolean,
    ): AccessTokenResult {
        if (forceRefresh) {
            // With no held token there is nothing to clear, and authorization proceeds as usual.
            tokens.heldAccessToken(account.id)?.let { authorizer.clearToken(it) }
        }
        val scopes = GoogleAuthorizationScopes.held(account)
        return when (val result = authorizer.authorize(scopes, account.emailAddress, interactive = false)) {
            is GoogleAuthorization.Granted -> {
                // Cached with the assumed ten-minute expiry, so the fast path serves it until
                // then.
                tokens.cacheAccessToken(account.id, result.toIssuedTokens())
                AccessTokenResult.Ok(result.accessToken)
            }
            // Cancelled counts as a reconnect too, since a non-interactive call cannot obtain
            // consent.
            GoogleAuthorization.NeedsUser, GoogleAuthorization.Cancelled -> AccessTokenResult.NeedsReauth
            is GoogleAuthorization.Failed -> AccessTokenResult.Failed(result.reason)
        }
    }

    // The native SDK does not report an expiry, so assume a token is valid for ten minutes
    // and re-authorize (silently) to obtain a fresh one after that elapses.
    private fun GoogleAuthorization.Granted.toIssuedTokens(): OAuthTokens =
        OAuthTokens(
            accessToken = accessToken,
            refreshToken = null,
            expiresAtEpochMillis = nowEpochMillis() + HELD_ACCESS_TOKEN_TTL_MILLIS,
            grantedScopes = grantedScopes.joinToString(" "),
        )

    private companion object {
        // 10 * 60 * 1000 = 600,000 ms.
        const val HELD_ACCESS_TOKEN_TTL_MILLIS = 10 * 60 * 1000L
    }
}
