package com.ralrazo.assistant

/**
 * How far an edit of a recurring event reaches.
 */
enum class EditScope {
    /** Only the one occurrence named. */
    ThisInstance,
    /** Every occurrence of the series. */
    EveryEvent,
    /** Decline: edits nothing. */
    Cancel,
}
