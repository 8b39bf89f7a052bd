package com.ralrazo.ui.components.notes

/** The three render modes a note page can be in. */
enum class NoteEditorMode { VIEW, EDIT, MARKDOWN }
