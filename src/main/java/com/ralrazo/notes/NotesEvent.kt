package com.ralrazo.notes

import com.ralrazo.models.EventSeries

/**
 * The event a set of notes belongs to, as the notes store sees it: its notes folder is named
 * after [title]; [eventId] is null for an event not saved yet.
 */
data class NotesEvent(val eventId: String?, val title: String) {
    /** The same as [eventId]. */
    val id: String? get() = eventId
}

/** This series as the notes store sees it. */
fun EventSeries.notesEvent(): NotesEvent = NotesEvent(id, title)

/** [event] as the notes store sees it. */
@JvmName("notesEventOf")
fun notesEvent(event: EventSeries): NotesEvent = event.notesEvent()
