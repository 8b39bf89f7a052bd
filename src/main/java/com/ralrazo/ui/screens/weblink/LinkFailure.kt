package com.ralrazo.ui.screens.weblink

/** Why a pairing attempt stopped. */
enum class LinkFailure {
    /** The phone refused the pairing. */
    Declined,

    /** The code expired before the phone reached it. */
    CodeExpired,

    /** The relay could not be reached. */
    RelayUnreachable,

    /** The connection dropped partway. */
    Interrupted,
}
