/*
 * Pairs one NoteKind with the list of note files under it.
 */
package com.ralrazo.ui.screens.base_event.notes

import com.ralrazo.notes.NoteFile
import com.ralrazo.ui.screens.NoteKind

data class NoteGroup(val kind: NoteKind, val notes: List<NoteFile>)
