/*
 * Fills two Compose state holders with an event's description and its note count for one
 * occurrence. It makes sure the notes folder exists, then reads both values from the store.
 */
package com.ralrazo.ui.screens.base_event

import androidx.compose.runtime.MutableState
import com.ralrazo.models.EventSeries
import com.ralrazo.notes.EventNotesStore
import com.ralrazo.notes.isPlaceholderDescription
import com.ralrazo.notes.notesEvent
import com.ralrazo.notes.occurrenceFolder
import kotlinx.datetime.LocalDate

internal fun loadDescriptionAndNotesCount(
    store: EventNotesStore,
    event: EventSeries,
    occurrence: LocalDate,
    descriptionText: MutableState<String>,
    notesCount: MutableState<Int>,
) {
    // Make sure the event's notes folder exists before reading from it.
    store.ensureFolder(event.notesEvent())
    // A description that counts as a placeholder for the event's title shows as an empty string.
    descriptionText.value = store.readDescription(event.notesEvent()).takeIf {
        !it.isPlaceholderDescription(event.title)
    }.orEmpty()
    // The total adds whole-event notes, notes in this occurrence's folder and repeating masters.
    notesCount.value = store.listWholeEventNotes(event.notesEvent()).size +
        store.listOccurrenceNotes(event.notesEvent(), event.occurrenceFolder(occurrence), null).size +
        store.listRepeatingMasters(event.notesEvent()).size
}
