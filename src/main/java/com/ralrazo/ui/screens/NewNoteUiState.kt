/*
 * Holds a note draft; only eventTitle is required, and the rest defaults to an empty, non-editing
 * WholeEvent note.
 */
package com.ralrazo.ui.screens

data class NewNoteUiState(
    val eventTitle: String,
    val kind: NoteKind = NoteKind.WholeEvent,
    val title: String = "",
    val body: String = "",
    val isEditing: Boolean = false,
    val shareWith: List<String> = emptyList(),
    val shareWithPeople: Boolean = true,
)
