package com.ralrazo.calendarsync

import kotlinx.serialization.Serializable

/**
 * How a provider lets us in.
 */
@Serializable
enum class SignInMethod {
    /** The system's browser window; only a code comes back. */
    Browser,

    /** Username and password, typed here. */
    Password,
}
