package com.ralrazo.email

/** Outcome of trying to open the user's mail client for a draft. */
enum class EmailResult {
    /** A mail client was handed the draft. */
    OPENED,
    /** No mail client could be opened for the draft. */
    NO_EMAIL_APP,
}
