package com.ralrazo.ui.screens.base_event

import androidx.compose.runtime.MutableState
import com.ralrazo.models.EventSeries
import com.ralrazo.notes.EventNotesStore
import com.ralrazo.notes.isPlaceholderDescription
import com.ralrazo.notes.notesEvent
import com.ralrazo.notes.occurrenceFolder
import kotlinx.datetime.LocalDate

/**
 * Seeds the detail page from the store: makes sure the event's folder exists,
 * loads the stored description unless it is the standard placeholder, and
 * reports the total note count.
 */
internal suspend fun loadDeadlineNotes(
    store: EventNotesStore,
    event: EventSeries,
    occurrence: LocalDate,
    descriptionText: MutableState<String>,
    notesCount: MutableState<Int>,
) {
    val ref = notesEvent(event)
    // The folder is ensured before any reads from it.
    store.ensureFolder(ref)
    val stored = store.readDescription(ref)
    // The standard placeholder and a missing description both show as empty text.
    descriptionText.value = if (stored.isPlaceholderDescription(event.title)) "" else stored.orEmpty()
    // Notes on the whole event, notes on this occurrence, and the repeating
    // masters filed against the event.
    val eventScope = store.listWholeEventNotes(ref).size
    val occurrenceScope = store.listOccurrenceNotes(ref, event.occurrenceFolder(occurrence), null).size
    val masterScope = store.listRepeatingMasters(ref).size
    // The count is the sum of the three lists' sizes.
    notesCount.value = eventScope + occurrenceScope + masterScope
}
