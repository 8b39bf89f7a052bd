package com.ralrazo.ui.screens.invite

/**
 * Where this invitation stands on the invitee's own calendar.
 */
enum class InviteOnCalendar {
    /** No copy of this invitation is on the calendar. */
    NotOn,

    /** A copy of this invitation is on the calendar. */
    On,

    /** Writing the copy. */
    Adding,

    /** Taking the copy out. */
    Removing,
}
