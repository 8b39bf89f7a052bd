package com.ralrazo.ui.screens.base_event.notes

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.localBodyFontFamily
import com.ralrazo.localCalendarColors
import com.ralrazo.models.EventTag
import com.ralrazo.notes.NoteFile
import com.ralrazo.ui.screens.base_event.alerts.DefaultAlertGroup

@Composable
private fun EmptyCardText(hasNoneOfItsOwn: Boolean) {
    val colors = localCalendarColors.current
    Text(
        text = if (hasNoneOfItsOwn) "No notes of its own yet." else "No notes yet.",
        color = colors.muted,
        fontFamily = localBodyFontFamily.current,
        fontSize = 13.sp,
        modifier = Modifier.padding(vertical = 12.dp)
    )
}

@Composable
private fun NoteLine(note: NoteFile, onClick: () -> Unit) {
    // A linked note whose target can no longer be reached.
    val broken = note.link?.reachable == false
    // Only a trailing ".md" is stripped, so "plan.md" shows as "plan" and other extensions stay. A
    // broken link still shows as linked.
    NoteRow(
        title = note.filename.removeSuffix(".md"),
        preview = if (broken) "File not found" else firstContentLine(note.rawMarkdown),
        footnote = if (broken) null else editedLabel(note.modifiedAtEpochMillis),
        onClick = onClick,
        linked = note.link != null
    )
}

/**
 * Per-tag note groups, drawn with the same grouped-list shape as the alerts tab, with a shared
 * "EDIT TAG" trailing action.
 */
@Composable
private fun TagNoteGroups(
    groups: List<TagNoteGroup>,
    onNoteClick: (EventTag, TagNote) -> Unit,
    onEditTag: ((EventTag) -> Unit)?
) {
    val colors = localCalendarColors.current
    // Every group, the first included, gets a divider above it.
    groups.forEach { group ->
        HorizontalDivider(
            modifier = Modifier.padding(top = 10.dp),
            color = colors.divider
        )
        // onTrailingClick is null, not a no-op lambda, when no onEditTag is given. linesLabel is
        // the group's note count.
        DefaultAlertGroup(
            leading = "Tag Notes",
            tag = group.tag,
            linesLabel = group.notes.size.toString(),
            trailingLabel = "EDIT TAG",
            onTrailingClick = if (onEditTag != null) { { onEditTag(group.tag) } } else null
        ) {
            group.notes.forEach { note ->
                TagNoteLine(note) { onNoteClick(group.tag, note) }
            }
        }
    }
}
