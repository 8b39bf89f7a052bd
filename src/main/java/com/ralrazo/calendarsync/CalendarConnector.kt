package com.ralrazo.calendarsync

/**
 * The contract used to pull one upstream account: a connector drives sign-in, lists the account's
 * calendars and forgets the account.
 *
 * Browser sign-in providers are served by a [BrowserCalendarConnector]; a [RoutingCalendarConnector]
 * can wrap one.
 */
interface CalendarConnector {
    /** Begins a sign-in. Returns a [SignInOutcome]. */
    suspend fun signIn(request: SignInRequest): SignInOutcome

    /** Fetches the calendar list for [account]. */
    suspend fun listCalendars(account: CalendarAccount): List<RemoteCalendar>

    /** Drops what is held for [account]. */
    suspend fun forget(account: CalendarAccount)
}
