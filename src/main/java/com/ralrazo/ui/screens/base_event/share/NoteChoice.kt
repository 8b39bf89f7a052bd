package com.ralrazo.ui.screens.base_event.share

// A note option; usesDetails lists which kinds of details it draws on.
data class NoteChoice(
    val name: String,
    val isPrivate: Boolean = false,
    val usesDetails: List<String> = emptyList(),
)
