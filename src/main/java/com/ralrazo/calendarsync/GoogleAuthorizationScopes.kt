package com.ralrazo.calendarsync

object GoogleAuthorizationScopes {
    /** How long a minted access token is treated as fresh. */
    const val ACCESS_TOKEN_REUSE_MILLIS: Long = 10 * 60 * 1000L

    /**
     * Only the config's scope list is read, so empty credentials are passed.
     */
    fun forSignIn(scope: SyncScope): List<String> =
        OAuthConfigs.google(CalendarSyncCredentials.EMPTY, scope).scopes

    /**
     * Scopes an access token should be minted for: the sign-in scopes without the identity
     * scopes, and without the optional scopes when the account cannot create calendars.
     */
    fun held(account: CalendarAccount): List<String> {
        // Optional scopes are kept only for accounts that can create calendars.
        val gated = OAuthConfigs.optionalScopes(CalendarProvider.Google, account.grantedScope)
        return forSignIn(account.grantedScope).filterNot { scope ->
            scope in IDENTITY_SCOPES || (scope in gated && !account.canCreateCalendars)
        }
    }

    // Identity scopes, never part of the scopes a token is minted for.
    private val IDENTITY_SCOPES = setOf("openid", "email")
}
