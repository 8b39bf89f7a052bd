package com.ralrazo

import com.ralrazo.ics.ImportedCopy
import com.ralrazo.sharing.putEventLinkOnCalendar
import com.ralrazo.sharing.eventlink.InviteCalendar
import com.ralrazo.sharing.eventlink.ReceivedEvent

/**
 * Put a received invite's event on InviteCalendar: sync each chosen occurrence into the
 * invites calendar, record the link, then refresh the events.
 */
internal suspend fun CalendarState.putInviteOnCalendar(
    received: ReceivedEvent,
    copies: List<ImportedCopy>,
) {
    val source = InviteCalendar.sourceId(received.rid)
    // If this sync throws, no link is recorded and events are not refreshed.
    repository.syncRemoteCalendar(source, InviteCalendar.sourceName(received.event), copies)
    // Record that this invite is now on the calendar under this source.
    putEventLinkOnCalendar(received.rid, source)
    // Refresh last so the view reads the newly synced copies.
    refreshEvents()
}
