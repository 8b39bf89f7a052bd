package com.ralrazo

import com.ralrazo.notes.EventNotesStore
import com.ralrazo.sharing.cancelSharedEvent
import com.ralrazo.sharing.eventLinksAvailable
import com.ralrazo.sharing.republishEventLink
import com.ralrazo.sharing.sharedEventFor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Wires the two [com.ralrazo.CalendarState] lifecycle callbacks
 * that back event-link republishing:
 *
 *  - [CalendarState.afterEventUpdated]: republishes the event link
 *    for the updated event.
 *  - [CalendarState.afterEventDeleted]: cancels the shared event,
 *    if the deleted event was shared.
 *
 * Each call is launched onto [linkScope]. Does nothing (leaves the
 * callbacks untouched) when [eventLinksAvailable] is false.
 *
 * Failures while cancelling a shared event are swallowed: the local
 * deletion already succeeded and stands on its own.
 */
fun registerEventLinkCallbacks(
  state: CalendarState,
  linkScope: CoroutineScope,
  notesStore: EventNotesStore,
) {
  // Returning early leaves any previously set callbacks in place, so updates and deletions skip
  // all link work.
  if (!eventLinksAvailable()) return
  // The callback returns once the launch is queued; republishing and its failures happen later on
  // linkScope.
  state.afterEventUpdated = { updated ->
    linkScope.launch { republishEventLink(updated, state, notesStore) }
  }
  state.afterEventDeleted = { id ->
    linkScope.launch {
      // A failure from the sharedEventFor lookup is swallowed as well, not only one from
      // cancelling.
      runCatching { if (sharedEventFor(id) != null) cancelSharedEvent(id) }
    }
  }
}
