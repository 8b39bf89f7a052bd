package com.ralrazo.calendarsync.caldav

/**
 * The outcome of talking to a CalDAV server.
 *
 * A boolean is not enough. "Wrong password" and "that address is not a calendar server" are
 * reported separately.
 */
sealed interface CalDavResult<out T> {
    /**
     * Because T is `out`, Failed and Unauthorised, typed as Nothing, fit any CalDavResult<T>.
     */
    data class Ok<T>(val value: T) : CalDavResult<T>

    /** Something went wrong, with a reason to show. */
    data class Failed(val reason: String) : CalDavResult<Nothing>

    /** The server heard the request and rejected the credentials. */
    data object Unauthorised : CalDavResult<Nothing>
}
