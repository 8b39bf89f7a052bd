package com.ralrazo.ui.components.notes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrazo.notes.LocalEventNotesStore
import com.ralrazo.notes.LocalNoteSharing
import com.ralrazo.notes.NotesEvent
import com.ralrazo.notes.OccurrenceFolder
import com.ralrazo.notes.TemplateRenderer
import com.ralrazo.notes.buildNoteContext
import com.ralrazo.sharing.sync.NoteAddress
import com.ralrazo.ui.screens.NewNoteSheet
import com.ralrazo.ui.screens.NewNoteUiState

/**
 * Wires [NewNoteSheet] to the current [com.ralrazo.notes.EventNotesStore]. Renders nothing when
 * no store is provided.
 *
 * When [eventId] is non-null and [LocalNoteSharing] is present, the event's current share set
 * seeds the sheet state, and saving hands a `keepPrivate` callback to [persistNewNote] that
 * reports the saved note's address back to the sharing layer.
 */
@Composable
fun NewNoteSheetHost(
    eventTitle: String,
    isRecurring: Boolean,
    occurrence: OccurrenceFolder,
    instanceEnabled: Boolean,
    onDismiss: () -> Unit,
    eventId: String? = null,
) {
    val store = LocalEventNotesStore.current ?: return
    val renderer = remember { TemplateRenderer() }
    val sharing = LocalNoteSharing.current
    // Empty when there is no event id or no sharing layer.
    val initialPublic = remember(eventId, sharing) {
        eventId?.let { sharing?.sharedWith?.invoke(it) }.orEmpty()
    }
    // Keyed on title and initial share set: if either changes, the sheet starts over and any typed
    // body is dropped.
    var uiState by remember(eventTitle, initialPublic) {
        mutableStateOf(NewNoteUiState(eventTitle = eventTitle, shareWith = initialPublic))
    }
    val noteContext = remember(eventTitle, isRecurring, occurrence) {
        buildNoteContext(
            eventTitle = eventTitle,
            isRecurring = isRecurring,
            date = occurrence.start,
            noteTitle = "",
        )
    }
    // Recomputed on every recomposition, not remembered.
    val vars = noteContext.allVariables()
    val onUiStateChange = { s: NewNoteUiState -> uiState = s }
    // Appends at the end of the body, reading the latest state when called.
    val onAppendVariable = { t: String -> uiState = uiState.copy(body = uiState.body + t) }
    // The keepPrivate callback is null without an event id, and does nothing without a sharing
    // layer. renderer is left out of the keys because it is created once.
    val onCreate = remember(store, eventId, eventTitle, isRecurring, occurrence, sharing, onDismiss) {
        { state: NewNoteUiState ->
            persistNewNote(
                store = store,
                renderer = renderer,
                saved = state,
                event = NotesEvent(eventId = eventId, title = eventTitle),
                isRecurring = isRecurring,
                occurrence = occurrence,
                keepPrivate = eventId?.let { eid ->
                    { path -> sharing?.keepPrivate?.invoke(NoteAddress(eid, path)) }
                },
            )
            // Runs only after persistNewNote returns, so a save that throws leaves the sheet open.
            onDismiss()
        }
    }
    NewNoteSheet(
        uiState = uiState,
        vars = vars,
        onUiStateChange = onUiStateChange,
        onAppendVariable = onAppendVariable,
        onCreate = onCreate,
        onDismiss = onDismiss,
        instanceEnabled = instanceEnabled,
    )
}
