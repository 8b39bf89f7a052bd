package com.ralrazo.sharing

/** Where an event stands on this member's calendar, as decided by [OnYourCalendar.status]. */
enum class OnYourCalendarStatus {
    /** No owner, no member, or the owner did not put it in `onCalendarOf` for this member. */
    NotPutThere,

    /** On this member's calendar with no response against it. */
    OnIt,

    /** On this member's calendar, but hidden by this member. */
    Hidden,

    /** On this member's calendar, but declined by this member. */
    Declined,
}
