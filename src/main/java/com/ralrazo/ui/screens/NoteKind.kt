package com.ralrazo.ui.screens

/**
 * The part of an event a note applies to, with its display label.
 */
enum class NoteKind(val label: String) {
    /**
     * Default kind in NewNoteUiState; labels are display text, not identifiers.
     */
    WholeEvent("Whole Series"),
    Instance("This Instance"),
    Recurring("Repeating"),
}
