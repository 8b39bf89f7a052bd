package com.ralrazo.calendarsync.caldav

/**
 * One calendar collection found on a CalDAV server.
 *
 * @property url The collection URL.
 * @property displayName What to show the person.
 * @property colourHex The server's colour, or null when it does not have one.
 * @property readOnly True for a collection you can only view, for example someone else's shared
 *   calendar.
 */
data class DavCalendar(
    val url: String,
    val displayName: String,
    val colourHex: String?,
    val readOnly: Boolean,
)
