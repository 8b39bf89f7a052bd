package com.ralrazo.notes

import com.ralrazo.sharing.sync.NoteAddress

/**
 * The callbacks note sharing plugs in.
 */
class NoteSharing(
    /** The names note [noteId] is shared with. */
    val sharedWith: (noteId: String) -> List<String>,
    /** Keeps the note at the given address private. */
    val keepPrivate: (NoteAddress) -> Unit,
    /** Whether the note at [folder] may be edited; allowed by default. */
    val canEdit: (folder: NoteAddress) -> Boolean = { true },
)
