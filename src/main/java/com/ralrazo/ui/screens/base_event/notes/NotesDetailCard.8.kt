package com.ralrazo.ui.screens.base_event.notes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ralrazo.notes.NoteFile
import com.ralrazo.notes.NoteScope
import com.ralrazo.ui.screens.NoteKind

// One row per note of a tag group, each pointing back at the tag it comes from.
@Composable
private fun tagNoteGroupItem(
    group: TagNoteGroup,
    onNoteClick: (EventTag, TagNote) -> Unit,
) {
    group.notes.forEach { note ->
        val titleText = note.title
        val preview = firstContentLine(note.body)
        val footnote = "From ${group.tag.name}"
        // Keyed on callback, group and note, so each row keeps one click lambda across
        // recompositions until any of them changes.
        val onClick = remember(onNoteClick, group, note) { { onNoteClick(group.tag, note) } }
        NoteRow(
            title = titleText,
            preview = preview,
            footnote = footnote,
            onClick = onClick,
        )
    }
}

/**
 * Only exactly 1 drops the suffix: 1 gives "", while 0 and 2 give "s".
 */
private fun editedLabelPlural(n: Long): String = if (n == 1L) "" else "s"

@Composable
private fun previewContent(now: Long, notes: List<NoteFile>) {
    // The occurrence note's time is 3,600,000 ms (one hour) before now.
    val groups = listOf(
        NoteGroup(
            NoteKind.Instance,
            listOf(NoteFile("Room 4B Setup.md", NoteScope.OCCURRENCE, "Projector cable is in the cupboard.", now - 3600_000L)),
        ),
        NoteGroup(NoteKind.WholeEvent, notes),
        NoteGroup(NoteKind.Recurring, emptyList()),
    )

    NotesDetailCardContent(
        groups = groups,
        onEditNote = {},
        onAddNote = {},
    )
}
