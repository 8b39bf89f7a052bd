/*
 * Fills two Compose states for an event from the notes store: the description text and a total
 * note count.
 */
package com.ralrazo.ui.screens.base_event

import androidx.compose.runtime.MutableState
import com.ralrazo.models.EventSeries
import com.ralrazo.notes.EventNotesStore
import com.ralrazo.notes.isPlaceholderDescription
import com.ralrazo.notes.notesEvent
import com.ralrazo.notes.occurrenceFolder
import kotlinx.datetime.LocalDate

internal suspend fun loadEventNotes(
    store: EventNotesStore,
    event: EventSeries,
    occurrence: LocalDate,
    descriptionText: MutableState<String>,
    notesCount: MutableState<Int>,
) {
    store.ensureFolder(event.notesEvent())
    // A placeholder description is shown as empty.
    val desc = store.readDescription(event.notesEvent())
    // The placeholder test uses the event title; a null description also ends up as an empty
    // string.
    descriptionText.value = if (desc.isPlaceholderDescription(event.title)) null ?: "" else desc ?: ""
    // Sums whole-event notes, this occurrence's notes and repeating masters, e.g. 2 + 1 + 3 gives
    // 6.
    notesCount.value = store.listWholeEventNotes(event.notesEvent()).size +
        store.listOccurrenceNotes(event.notesEvent(), occurrenceFolder(event, occurrence), null).size +
        store.listRepeatingMasters(event.notesEvent()).size
}
