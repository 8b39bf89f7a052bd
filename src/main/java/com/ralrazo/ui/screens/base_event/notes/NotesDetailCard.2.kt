package com.ralrazo.ui.screens.base_event.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.EventTag
import com.ralrazo.notes.LinkInfo
import com.ralrazo.notes.NoteFile
import com.ralrazo.notes.NoteScope
import com.ralrazo.ui.screens.NoteKind

/**
 * Reachability is checked before writability, so a file that can't be reached shows only that
 * notice. No link gives no notice at all.
 */
fun linkNotice(link: LinkInfo?): String? = when {
    link == null -> null
    !link.reachable -> "Calendite can't reach this file any more. " +
            "It may have been moved, renamed or deleted."
    !link.writable -> "This file can be read but not changed from Calendite."
    else -> "A linked file. Changes here are saved to it."
}

/**
 * The repeating-master check comes first, so a repeating master counts as Recurring even when its
 * scope is OCCURRENCE.
 */
private fun NoteFile.kind(): NoteKind = when {
    isRepeatingMaster -> NoteKind.Recurring
    scope == NoteScope.OCCURRENCE -> NoteKind.Instance
    else -> NoteKind.WholeEvent
}

fun deleteDetail(kind: NoteKind, eventTitle: String): String = when (kind) {
    NoteKind.Instance -> "It goes from this instance only."
    NoteKind.WholeEvent -> "It goes from every instance of $eventTitle."
    NoteKind.Recurring -> "New instances stop getting it. Copies already made stay."
}
/**
 * The Notes card: the event's non-empty [NoteGroup]s, followed by the
 * notes that come from the event's tags.
 */
@Composable
fun NotesDetailCardContent(
    groups: List<NoteGroup>,
    onNoteClick: (NoteFile) -> Unit,
    onAdd: () -> Unit,
    modifier: Modifier = Modifier,
    tagNotes: List<TagNoteGroup> = emptyList(),
    onTagNoteClick: (EventTag, TagNote) -> Unit = { _, _ -> },
    onEditTag: ((EventTag) -> Unit)? = null,
) {
    val cs = LocalCalendarColors.current
    // Empty groups are dropped so that no label appears without notes under it.
    val visible = groups.filter { it.notes.isNotEmpty() }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 9.dp)
            .clip(RoundedCornerShape(13.dp))
            .background(cs.surface)
            .border(1.dp, cs.border, RoundedCornerShape(13.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The count covers own and tag notes, e.g. 2 own plus 3 from tags shows 5.
        NotesCardHeader(visible.sumOf { it.notes.size } + tagNotes.sumOf { it.notes.size }, onAdd)
        // The empty text still appears when only tag notes exist. The flag lets it reflect that.
        if (visible.isEmpty()) EmptyCardText(hasNoneOfItsOwn = tagNotes.isNotEmpty())

        visible.forEach { group ->
            GroupLabel(group)
            group.notes.forEachIndexed { index, note ->
                NoteLine(note, onClick = { onNoteClick(note) })
                // Dividers go only between notes in a group, so three notes get two dividers.
                if (index != group.notes.lastIndex) {
                    HorizontalDivider(color = cs.divider.copy(alpha = 0.55f))
                }
            }
        }

        TagNoteGroups(tagNotes, onTagNoteClick, onEditTag)
    }
}
