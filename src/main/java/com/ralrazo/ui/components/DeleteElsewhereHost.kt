package com.ralrazo.ui.components

import com.ralrazo.calendarsync.DeleteDestination
import com.ralrazo.data.EventCopy

import kotlinx.datetime.LocalDate

/**
 * Callbacks for deleting an event from the other places it lives.
 * `destinationsFor` lists where that event can still be deleted; `deleteElsewhere`
 * deletes the given copies of the event for an occurrence.
 */
class DeleteElsewhereHost(
    val destinationsFor: (eventId: String) -> List<DeleteDestination>,
    val deleteElsewhere: (eventId: String, copies: List<EventCopy>, occurrence: LocalDate?) -> Unit,
    /** Asks for phone calendar access, then runs the given callback. */
    val allowPhone: ((() -> Unit)) -> Unit,
)
