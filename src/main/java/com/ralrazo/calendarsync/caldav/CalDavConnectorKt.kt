package com.ralrazo.calendarsync.caldav

import com.ralrazo.calendarsync.RemoteCalendar

/**
 * The calendar URL becomes its id. isPrimary is set afterwards by withFirstAsPrimary.
 */
internal fun DavCalendar.toRemoteCalendar(accountId: String) = RemoteCalendar(
    calendarId = url,
    accountId = accountId,
    displayName = displayName,
    colourHex = colourHex,
    isPrimary = false,
    isWritable = !readOnly,
)

/** Marks the first calendar as primary and all others as not. */
fun List<RemoteCalendar>.withFirstAsPrimary(): List<RemoteCalendar> =
    mapIndexed { index, calendar -> calendar.copy(isPrimary = index == 0) }
