package com.ralrazo.calendarsync

/** The result of authorizing a Google account for a set of scopes. */
sealed interface GoogleAuthorization {
    /** An access token covering [grantedScopes], on behalf of [email] when known. */
    data class Granted(
        val accessToken: String,
        val grantedScopes: List<String>,
        val email: String? = null,
    ) : GoogleAuthorization

    /**
     * Authorization cannot proceed without the user's involvement.
     */
    data object NeedsUser : GoogleAuthorization

    data object Cancelled : GoogleAuthorization

    /**
     * The cause is carried as text, not as an exception.
     */
    data class Failed(val reason: String) : GoogleAuthorization
}
