package com.ralrazo.ui.screens.weblink

/** Why the passkey did not unlock. */
enum class UnlockFailure {

    /** The unlock expired before it completed. */
    Expired,

    /** The unlock was refused. */
    Refused,

    /** The relay could not be reached. */
    RelayUnreachable,
}
