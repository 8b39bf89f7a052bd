package com.ralrazo.calendarsync

/**
 * Sends each call to whichever connector matches the sign-in method: the request's kind for
 * [signIn], the account's provider for everything else.
 */
internal class RoutingCalendarConnector(
    internal val browser: CalendarConnector,
    private val password: CalendarConnector,
) : CalendarConnector {

    /**
     * No account exists yet, so the request's own kind picks the connector.
     */
    override suspend fun signIn(request: SignInRequest): SignInOutcome =
        when (request) {
            is SignInRequest.Browser -> browser.signIn(request)
            is SignInRequest.Password -> password.signIn(request)
        }

    override suspend fun listCalendars(account: CalendarAccount): List<RemoteCalendar> =
        connectorFor(account.provider).listCalendars(account)

    override suspend fun forget(account: CalendarAccount) =
        connectorFor(account.provider).forget(account)

    /**
     * Exhaustive over SignInMethod with no else branch, so a new method won't compile until it is
     * routed here.
     */
    private fun connectorFor(provider: CalendarProvider): CalendarConnector =
        when (provider.signIn) {
            SignInMethod.Browser -> browser
            SignInMethod.Password -> password
        }
}
