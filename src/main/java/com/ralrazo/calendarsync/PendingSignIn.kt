/*
 * Holds one in-flight sign-in's provider, sync direction, PKCE verifier and state, and checks a
 * returned state against the stored one, so a null returned state never matches.
 */
package com.ralrazo.calendarsync

import kotlinx.serialization.Serializable

@Serializable
data class PendingSignIn(
    val provider: CalendarProvider,
    val direction: SyncDirection,
    val verifier: String,
    val state: String,
    val addNewEventsByDefault: Boolean = true,
) {
    /** True when `returnedState` matches the stored [state]. */
    fun matches(returnedState: String?): Boolean = returnedState == state
}
