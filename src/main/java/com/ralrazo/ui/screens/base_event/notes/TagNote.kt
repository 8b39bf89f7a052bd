package com.ralrazo.ui.screens.base_event.notes

/** One tag note: its file path, title and body. */
data class TagNote(val path: String, val title: String, val body: String)
