package com.ralrazo.ui.screens.base_event

import com.ralrazo.models.EventSeries
import com.ralrazo.notes.EventNotesStore
import com.ralrazo.notes.notesEvent

/**
 * Counts notes attached directly to this event: whole-event notes
 * plus repeating masters.
 */
internal suspend fun countNotesForEvent(notesStore: EventNotesStore, event: EventSeries): Int {
    // Sum of the two list sizes, so zero when the event has neither kind of note.
    return notesStore.listWholeEventNotes(event.notesEvent()).size +
        notesStore.listRepeatingMasters(event.notesEvent()).size
}
