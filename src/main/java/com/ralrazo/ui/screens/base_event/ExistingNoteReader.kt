package com.ralrazo.ui.screens.base_event

import com.ralrazo.models.EventSeries
import com.ralrazo.notes.EventNotesStore
import com.ralrazo.notes.notesEvent

/**
 * Reads the existing note description for the event. Two-step pipeline:
 * [EventNotesStore.ensureFolder] seeds the folder, then
 * [EventNotesStore.readDescription] returns the description.
 */
internal suspend fun readExistingNote(notesStore: EventNotesStore, event: EventSeries): String {
    // The folder is seeded before the read, so the description is always read from an ensured
    // folder.
    notesStore.ensureFolder(event.notesEvent())
    return notesStore.readDescription(event.notesEvent())
}
