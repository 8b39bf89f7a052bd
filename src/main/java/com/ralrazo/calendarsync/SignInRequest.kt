package com.ralrazo.calendarsync

/**
 * Provider-agnostic sign-in descriptor.
 *
 * `Browser` carries no per-provider fields beyond the shared ones.
 * `Password` adds the account's e-mail address, its password and an
 * optional server URL.
 *
 * `addNewEvents` is a per-request flag that defaults to true.
 */
sealed interface SignInRequest {
    val provider: CalendarProvider
    val direction: SyncDirection
    val addNewEvents: Boolean

    /**
     * Being sealed lets a when over Browser and Password be exhaustive without an else branch.
     */
    data class Browser(
        override val provider: CalendarProvider,
        override val direction: SyncDirection,
        override val addNewEvents: Boolean = true
    ) : SignInRequest

    /**
     * serverUrl stays null unless given, and it precedes addNewEvents, so positional callers must
     * pass it first.
     */
    data class Password(
        override val provider: CalendarProvider,
        override val direction: SyncDirection,
        val emailAddress: String,
        val password: String,
        val serverUrl: String? = null,
        override val addNewEvents: Boolean = true
    ) : SignInRequest
}
