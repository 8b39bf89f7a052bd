package com.ralrazo.ui.screens.base_event.notes

import androidx.compose.runtime.MutableState
import com.ralrazo.notes.EventNotesStore
import com.ralrazo.notes.NotesEvent
import com.ralrazo.notes.OccurrenceFolder
import kotlinx.coroutines.CoroutineScope

/** Coroutine body that reloads the Notes-card groups. */
internal fun notesDetailCardRefresh(
  store: EventNotesStore,
  notesEvent: NotesEvent,
  occurrence: OccurrenceFolder,
  groupsDelegate: MutableState<List<NoteGroup>>,
): suspend CoroutineScope.() -> Unit = {
  refreshNotes(store, notesEvent, occurrence, groupsDelegate)
}
