@file:JvmName("PersistNewNoteKt")

package com.ralrazo.ui.components.notes

import com.ralrazo.notes.EventNotesStore
import com.ralrazo.notes.NoteFile
import com.ralrazo.notes.NotesEvent
import com.ralrazo.notes.NotesWatch
import com.ralrazo.notes.OccurrenceFolder
import com.ralrazo.notes.TemplateRenderer
import com.ralrazo.notes.buildNoteContext
import com.ralrazo.ui.screens.NewNoteUiState
import com.ralrazo.ui.screens.NoteKind

/**
 * Saves a note confirmed in the new-note sheet and returns the file to open.
 *
 * A recurring note also seeds its rendered body into [occurrence]. When the
 * note isn't shared with the event's people, [keepPrivate] receives the path
 * of every file this save wrote.
 */
fun persistNewNote(
    store: EventNotesStore,
    renderer: TemplateRenderer,
    saved: NewNoteUiState,
    event: NotesEvent,
    isRecurring: Boolean,
    occurrence: OccurrenceFolder,
    keepPrivate: ((String) -> Unit)? = null,
): NoteFile {
    // The event folder must exist before any of the create or seed calls below write into it.
    store.ensureFolder(event)
    // The callback is dropped when the note is shared, so shared notes never report paths.
    val exclude = if (!saved.shareWithPeople) keepPrivate else null
    // Paths of every file this save wrote.
    val writtenPaths = mutableListOf<String>()
    // The body with its variables filled in for the occurrence the note is made on.
    val rendered = renderer.render(saved.body, buildNoteContext(event.title, isRecurring, occurrence.start, saved.title))
    val file = when (saved.kind) {
        NoteKind.WholeEvent -> store.createSingleNote(
            event, null, null, saved.title, body = rendered, sharePeople = false,
        ).also { writtenPaths += it.path }
        NoteKind.Instance -> store.createSingleNote(
            event, occurrence, null, saved.title, body = rendered, sharePeople = false,
        ).also { writtenPaths += it.path }
        NoteKind.Recurring -> {
            // A recurring save returns the master, not the seeded occurrence copy, as the file to
            // open.
            val master = store.createRepeatingMaster(event, title = saved.title, body = saved.body, sharePeople = false)
            writtenPaths += master.path
            val occ = store.seedNoteIntoOccurrence(event, saved.title, rendered, occurrence, sharePeople = false)
            // Seeding can return null; only files actually written are recorded.
            if (occ != null) writtenPaths += occ.path
            master
        }
    }
    // Runs after every write, so both master and occurrence paths reach the callback.
    if (exclude != null) writtenPaths.forEach(exclude)
    // Notifies watchers only once all files are written and reported.
    NotesWatch.saved(event)
    return file
}
