package com.ralrazo.calendarsync

/** Result of a remote calendar API call. */
sealed interface RemoteApiResult<out T> {
    data class Ok<T>(val value: T) : RemoteApiResult<T>

    /** The call was not authorised. */
    data object Unauthorised : RemoteApiResult<Nothing>

    /**
     * [notFound] lets callers tell a missing remote item apart from other failures, and
     * [badRequest] a request the service would not take (HTTP 400).
     */
    data class Failed(
        val reason: String,
        val notFound: Boolean = false,
        val badRequest: Boolean = false,
    ) : RemoteApiResult<Nothing>
}
