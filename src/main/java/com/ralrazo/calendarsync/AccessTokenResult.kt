package com.ralrazo.calendarsync

sealed interface AccessTokenResult {
    data class Ok(
        val accessToken: String,
    ) : AccessTokenResult

    /** The user must reconnect the account. */
    data object NeedsReauth : AccessTokenResult

    /**
     * Any other error; unlike NeedsReauth, it does not ask for a reconnect.
     */
    data class Failed(
        val reason: String,
    ) : AccessTokenResult
}
