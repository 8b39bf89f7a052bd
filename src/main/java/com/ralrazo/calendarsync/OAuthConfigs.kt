/*
 * Builds the OAuthConfig used for browser sign-in with Google or Microsoft, picking scopes from
 * the requested SyncScope. forBrowserProvider dispatches to google or microsoft and throws for
 * Apple and CalDav. Client ids come from CalendarSyncCredentials; the Google redirect is derived
 * from its client id, while the Microsoft redirect is taken from the credentials as given.
 * optionalScopes reports the Google calendar-creation scope that google adds for ReadWrite.
 */
package com.ralrazo.calendarsync

object OAuthConfigs {
    /**
     * Both google (for ReadWrite) and optionalScopes use this constant, so the two stay in step
     * when the scope changes.
     */
    const val GOOGLE_CREATE_CALENDARS = "https://www.googleapis.com/auth/calendar.app.created"

    fun forBrowserProvider(
        credentials: CalendarSyncCredentials,
        provider: CalendarProvider,
        scope: SyncScope,
    ): OAuthConfig = when (provider) {
        CalendarProvider.Google -> google(credentials, scope)
        CalendarProvider.Microsoft -> microsoft(credentials, scope)
        CalendarProvider.Apple, CalendarProvider.CalDav -> {
            // error throws IllegalStateException, so callers must send Apple and CalDav accounts
            // down another sign-in path before calling this.
            error("${provider.label} does not sign in through a browser")
        }
    }

    fun google(credentials: CalendarSyncCredentials, scope: SyncScope): OAuthConfig {
        // For example, Read yields four scopes (events.readonly, calendarlist.readonly, openid,
        // email), while ReadWrite yields five, with the create-calendars scope third.
        val scopes = buildList {
            add(
                when (scope) {
                    SyncScope.Read -> "https://www.googleapis.com/auth/calendar.events.readonly"
                    SyncScope.ReadWrite -> "https://www.googleapis.com/auth/calendar.events"
                },
            )
            add("https://www.googleapis.com/auth/calendar.calendarlist.readonly")
            if (scope == SyncScope.ReadWrite) add(GOOGLE_CREATE_CALENDARS)
            add("openid")
            add("email")
        }
        return OAuthConfig(
            provider = CalendarProvider.Google,
            clientId = credentials.googleClientId,
            authorizationEndpoint = "https://accounts.google.com/o/oauth2/v2/auth",
            tokenEndpoint = "https://oauth2.googleapis.com/token",
            redirectUri = googleRedirectUri(credentials.googleClientId),
            scopes = scopes,
            // Ask for offline access so a refresh token comes back too.
            extraAuthParams = mapOf("access_type" to "offline"),
            revocationEndpoint = "https://oauth2.googleapis.com/revoke",
        )
    }

    /**
     * Unlike google, this sets no extraAuthParams or revocationEndpoint; the refresh token is
     * requested through the offline_access scope instead.
     */
    fun microsoft(credentials: CalendarSyncCredentials, scope: SyncScope): OAuthConfig = OAuthConfig(
        provider = CalendarProvider.Microsoft,
        clientId = credentials.microsoftClientId,
        authorizationEndpoint = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize",
        tokenEndpoint = "https://login.microsoftonline.com/common/oauth2/v2.0/token",
        redirectUri = credentials.microsoftRedirectUri,
        scopes = listOf(
            when (scope) {
                SyncScope.Read -> "Calendars.Read"
                SyncScope.ReadWrite -> "Calendars.ReadWrite"
            },
            "offline_access",
            "openid",
            "email",
            "profile",
        ),
    )

    /** Optional scopes for the given provider and access level. */
    fun optionalScopes(provider: CalendarProvider, scope: SyncScope): Set<String> =
        if (provider == CalendarProvider.Google && scope == SyncScope.ReadWrite) {
            // Only the Google and ReadWrite pair gets an optional scope; every other combination
            // falls to the empty set.
            setOf(GOOGLE_CREATE_CALENDARS)
        } else {
            emptySet()
        }
}
