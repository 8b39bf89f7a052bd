package com.ralrazo.calendarsync

/**
 * The connector used while no provider is configured.
 *
 * Sign-in answers "not configured", there are no calendars to list, and forgetting an account
 * does nothing.
 */
object UnconfiguredCalendarConnector : CalendarConnector {
    /**
     * The narrowed return type lets callers holding this object skip handling other outcomes.
     */
    override suspend fun signIn(request: SignInRequest): SignInOutcome.NotConfigured =
        SignInOutcome.NotConfigured

    override suspend fun listCalendars(account: CalendarAccount): List<RemoteCalendar> = emptyList()

    override suspend fun forget(account: CalendarAccount) = Unit
}
