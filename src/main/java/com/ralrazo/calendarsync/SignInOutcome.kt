/*
 * Models the results a sign-in attempt can end with; being sealed, a `when` over it must cover
 * each listed case.
 */
package com.ralrazo.calendarsync

sealed interface SignInOutcome {
    data class Connected(val account: CalendarAccount, val calendars: List<RemoteCalendar>) : SignInOutcome

    data object InBrowser : SignInOutcome

    data object NotConfigured : SignInOutcome

    data object ServerNotFound : SignInOutcome

    data object WrongPassword : SignInOutcome

    data object Cancelled : SignInOutcome

    data class Failed(val reason: String) : SignInOutcome
}
