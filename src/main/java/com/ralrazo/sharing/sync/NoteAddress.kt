package com.ralrazo.sharing.sync

/** One note of a shared event: the event's id and the note's path in its folder. */
data class NoteAddress(val eventId: String, val path: String)
