package com.ralrazo.ui.screens.base_event.share

/** A guest's reply status, with its display label. */
enum class InviteStatus(val label: String) {
    /**
     * These labels match GuestFilter's labels for the same four statuses.
     */
    Going("Going"),
    CantMakeIt("Can't Make It"),
    NotReplied("Not Replied"),
    NotSent("Not Sent"),
}
