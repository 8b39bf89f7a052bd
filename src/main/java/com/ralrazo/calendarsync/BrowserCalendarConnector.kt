package com.ralrazo.calendarsync

import kotlin.time.Clock
import org.layeredencryption.CryptoProvider

/**
 * Signs calendar accounts in and out through a browser OAuth flow, or through [GoogleAuthorizer]
 * for Google when one is given, and lists the calendars of a signed-in account.
 *
 * Each provider's calendars come from the [ExternalEventSync] that [syncs] holds for it.
 */
public class BrowserCalendarConnector internal constructor(
    private val credentials: CalendarSyncCredentials,
    private val tokens: CalendarAccountTokens,
    private val endpoint: TokenEndpoint,
    private val launcher: BrowserSignInLauncher,
    private val crypto: CryptoProvider,
    private val pending: PendingSignInStore,
    private val syncs: Map<CalendarProvider, ExternalEventSync<*>>,
    private val onNeedsReauth: (accountId: String) -> Unit = {},
    /**
     * Where Google sign-in goes instead of the browser, when there is one.
     */
    private val googleAuthorizer: GoogleAuthorizer? = null,
    /**
     * Who a granted access token belongs to, for grants that did not say.
     */
    private val lookUpGoogleEmail: suspend (accessToken: String) -> String? = { null },
    private val nowEpochMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) : CalendarConnector {

    override suspend fun signIn(request: SignInRequest): SignInOutcome {
        if (request !is SignInRequest.Browser) {
            return SignInOutcome.Failed("This provider does not sign in with a password.")
        }
        val self = googleAuthorizer
        // With an authorizer, Google skips the browser config check below, so it can sign in even
        // when no browser config is set up.
        if (self != null && request.provider == CalendarProvider.Google) {
            return signInWithAuthorizer(self, request)
        }
        val config = configFor(request.provider, SyncScope.requiredFor(request.direction))
        if (!config.isConfigured) return SignInOutcome.NotConfigured

        val authorization = AuthorizationRequest.start(
            config = config,
            direction = request.direction,
            crypto = crypto,
            addNewEvents = request.addNewEvents,
        )
        // Saved before the browser opens, so a reply arriving at any point afterwards has a
        // pending request to match against.
        pending.save(authorization.pending)
        if (!launcher.open(authorization.url)) {
            // Nothing was sent out, so the saved request is dropped and no stale state can later
            // match.
            pending.save(null)
            return SignInOutcome.Failed("No browser could be opened to sign in with.")
        }
        return SignInOutcome.InBrowser
    }

    /**
     * Finish the sign in that [signIn] started, when the provider sends the person back here.
     *
     * What comes back here is not necessarily what was asked for. A provider hands out whatever
     * subset of the scopes the person agreed to; the scope on the pending request is a request,
     * and the scopes the provider returns are the answer.
     */
    @Suppress("ReturnCount")
    public suspend fun complete(redirect: SignInRedirect): SignInOutcome {
        val awaiting = pending.load() ?: return SignInOutcome.Cancelled
        if (!awaiting.matches(redirect.state)) {
            // The reply belongs to some other sign in.
            return SignInOutcome.Cancelled
        }
        // Cleared before the error and code are read, so a reply is acted on at most once, even
        // when it turns out to fail.
        pending.save(null)

        val error = redirect.error
        if (error != null) {
            // A refusal by the person counts as cancelling, not as a failure.
            return if (error == BrowserCalendarConnector.ACCESS_DENIED) {
                SignInOutcome.Cancelled
            } else {
                SignInOutcome.Failed(error)
            }
        }
        val code = redirect.code
            ?: return SignInOutcome.Failed("The provider sent no code back.")

        // The config is rebuilt from the pending provider and direction, so the redeem uses the
        // same scopes the sign-in began with.
        val redeemed = endpoint.redeem(
            config = configFor(awaiting.provider, SyncScope.requiredFor(awaiting.direction)),
            code = code,
            verifier = awaiting.verifier,
        )
        val tokens = when (redeemed) {
            is TokenResult.Ok -> redeemed.tokens
            TokenResult.InvalidGrant -> return SignInOutcome.Failed(
                "That sign-in expired. Please try again.",
            )
            is TokenResult.Failed -> return SignInOutcome.Failed(redeemed.reason)
        }
        return connectFromBrowser(awaiting, tokens)
    }

    private suspend fun connectFromBrowser(awaiting: PendingSignIn, issued: OAuthTokens): SignInOutcome {
        val emailAddress = IdToken.emailFrom(issued.idToken)
            ?: return SignInOutcome.Failed("Signed in, but the provider did not say who as.")

        return connect(
            accountFor(
                awaiting.provider,
                awaiting.direction,
                awaiting.addNewEventsByDefault,
                emailAddress,
                granted = issued.grantedScopes,
            ),
            issued,
        )
    }

    /**
     * Google sign-in through [GoogleAuthorizer] instead of the browser.
     */
    @Suppress("ReturnCount")
    private suspend fun signInWithAuthorizer(
        authorizer: GoogleAuthorizer,
        request: SignInRequest.Browser,
    ): SignInOutcome {
        val scope = SyncScope.requiredFor(request.direction)
        val granted = when (
            val answer = authorizer.authorize(GoogleAuthorizationScopes.forSignIn(scope), null, true)
        ) {
            is GoogleAuthorization.Granted -> answer
            GoogleAuthorization.Cancelled -> return SignInOutcome.Cancelled
            GoogleAuthorization.NeedsUser ->
                return SignInOutcome.Failed(BrowserCalendarConnector.OPEN_APP_TO_SIGN_IN)
            is GoogleAuthorization.Failed -> return SignInOutcome.Failed(answer.reason)
        }

        // Where the grant does not say whose account it is, ask with the token.
        val emailAddress = granted.email
            ?: lookUpGoogleEmail(granted.accessToken)
            ?: return SignInOutcome.Failed(
                "Signed in, but Google did not say who as.",
            )

        val issued = OAuthTokens(
            accessToken = granted.accessToken,
            refreshToken = null,
            // The token is taken to be good for ten minutes.
            expiresAtEpochMillis = nowEpochMillis() + GoogleAuthorizationScopes.ACCESS_TOKEN_REUSE_MILLIS,
            grantedScopes = granted.grantedScopes.joinToString(" "),
        )
        val account = accountFor(
            provider = CalendarProvider.Google,
            direction = request.direction,
            addNewEvents = request.addNewEvents,
            emailAddress = emailAddress,
            granted = issued.grantedScopes,
        )

        // This sign-in issues no refresh token, so any left from an earlier one goes.
        tokens.forgetRefreshToken(account.id)

        return connect(account, issued)
    }

    private fun accountFor(
        provider: CalendarProvider,
        direction: SyncDirection,
        addNewEvents: Boolean,
        emailAddress: String,
        granted: String?,
    ): CalendarAccount {
        val grantedScope = grantedScope(provider, direction, granted)
        // The id joins the lowercased provider name and email with a colon. The same email in
        // another case maps to the same account and the same stored tokens.
        return CalendarAccount(
            id = "${provider.name.lowercase()}:${emailAddress.lowercase()}",
            provider = provider,
            emailAddress = emailAddress,
            direction = direction,
            grantedScope = grantedScope,
            canCreateCalendars = canCreateCalendars(provider, direction, grantedScope, granted),
            addNewEventsByDefault = addNewEvents,
        )
    }

    private suspend fun connect(account: CalendarAccount, issued: OAuthTokens): SignInOutcome {
        // Cached first, so listing the calendars right after can use the new access token.
        tokens.cacheAccessToken(account.id, issued)
        val calendars = listCalendars(account)
        return SignInOutcome.Connected(account, calendars)
    }

    override suspend fun listCalendars(account: CalendarAccount): List<RemoteCalendar> =
        when (val result = syncs[account.provider]?.listCalendars(account)) {
            // A provider with no sync in the map has no calendars to list.
            null -> emptyList()
            is RemoteApiResult.Ok -> result.value
            // A rejected token asks for the account to be signed in again, but the caller still
            // gets an empty list rather than an error.
            RemoteApiResult.Unauthorised -> {
                onNeedsReauth(account.id)
                emptyList()
            }
            is RemoteApiResult.Failed -> emptyList()
        }

    override suspend fun forget(account: CalendarAccount) {
        // The refresh token is read before anything is forgotten, because the revoke needs it.
        val refreshToken = tokens.refreshToken(account.id)
        if (refreshToken != null) {
            endpoint.revoke(config = configFor(account.provider, account.grantedScope), token = refreshToken)
        }
        // Also revoke what the Google authorizer granted for this account.
        val self = googleAuthorizer
        if (self != null && account.provider == CalendarProvider.Google) {
            self.revoke(
                accountEmail = account.emailAddress,
                scopes = GoogleAuthorizationScopes.forSignIn(account.grantedScope),
            )
        }
        // Local tokens go last, after both revokes have been attempted.
        tokens.forget(account.id)
    }

    /**
     * The scope a provider actually granted, read from the scopes it returned. When nothing came
     * back to read, the request is all there is to go on.
     */
    private fun grantedScope(
        provider: CalendarProvider,
        direction: SyncDirection,
        returned: String?,
    ): SyncScope {
        val requested = SyncScope.requiredFor(direction)
        // Only a null answer falls back to the request. An empty string gives an empty set, which
        // reads as Read whenever write scopes exist.
        val grantedFields = returned ?: return requested
        val granted = grantedSet(grantedFields)

        // Write scopes are those in the read-write set but not in the read set, less the optional
        // ones. If read-write asks for {r, w, c}, read asks for {r} and c is optional, this leaves
        // {w}.
        val writeScopes = configFor(provider, SyncScope.ReadWrite).scopes.toSet() -
            configFor(provider, SyncScope.Read).scopes.toSet() -
            OAuthConfigs.optionalScopes(provider, SyncScope.ReadWrite)
        // No required scope tells writing from reading, so what was asked for is what was granted.
        if (writeScopes.isEmpty()) return requested
        // Every write scope must have been returned. Missing even one drops the account to Read,
        // whatever direction was asked for.
        return if (granted.containsAll(writeScopes)) SyncScope.ReadWrite else SyncScope.Read
    }

    private fun canCreateCalendars(
        provider: CalendarProvider,
        direction: SyncDirection,
        grantedScope: SyncScope,
        returned: String?,
    ): Boolean {
        if (grantedScope != SyncScope.ReadWrite) return false
        // Optional scopes only matter for calendar creation. They never decide read against
        // read-write.
        val optional = OAuthConfigs.optionalScopes(provider, SyncScope.requiredFor(direction))
        if (optional.isEmpty()) return true
        // Without returned scopes, what was asked for is taken as granted.
        if (returned == null) return true
        return grantedSet(returned).containsAll(optional)
    }

    // Scopes are space separated. Runs of spaces leave blank pieces, and those are dropped, so "a
    // b" gives {a, b}.
    private fun grantedSet(returned: String): Set<String> =
        returned.split(' ').filterNot { it.isBlank() }.toSet()

    public fun isConfigured(provider: CalendarProvider): Boolean {
        // Having an authorizer is enough for Google, whatever the browser config says.
        if (provider == CalendarProvider.Google && googleAuthorizer != null) return true
        return configFor(provider, SyncScope.requiredFor(SyncDirection.OneWay)).isConfigured
    }

    private fun configFor(provider: CalendarProvider, scope: SyncScope): OAuthConfig =
        OAuthConfigs.forBrowserProvider(credentials, provider, scope)

    private companion object {
        /**
         * The error a provider hands back when the person chose not to sign in.
         */
        const val ACCESS_DENIED: String = "access_denied"

        /** Shown when Google needs the person in the app to finish signing in. */
        const val OPEN_APP_TO_SIGN_IN: String = "Open Calendite to finish signing in to Google."
    }
}

/** The [BrowserCalendarConnector] behind this connector, looking through a [RoutingCalendarConnector]. */
fun CalendarConnector.browserConnector(): BrowserCalendarConnector? = when (this) {
    is BrowserCalendarConnector -> this
    is RoutingCalendarConnector -> browser.browserConnector()
    else -> null
}
