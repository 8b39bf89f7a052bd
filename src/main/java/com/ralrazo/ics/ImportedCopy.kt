package com.ralrazo.ics

import com.example.cal.ics.IcsEvent

/**
 * An imported event together with the identity it has at the source it was read from.
 */
data class ImportedCopy(
    /** The event as read from the source that carried it. */
    val event: IcsEvent,

    /** The event's identity at its source; the UID unless given otherwise. */
    val remoteId: String = event.uid,

    /** The phone calendar this copy was read from, and its account. Null when not known. */
    val calendarName: String? = null,
    val accountName: String? = null,

    /** The device's own identity for this event, or null when there is none. */
    val localId: String? = null,
)
