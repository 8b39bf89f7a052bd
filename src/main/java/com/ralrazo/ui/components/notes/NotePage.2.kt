package com.ralrazo.ui.components.notes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.ui.components.ConfirmDeleteDialog

/**
 * The note page itself — the **same** page for an event's note and for a standalone
 * one. It stacks a bar over a reading surface:
 *
 * ```
 *   ┌─ back · subject · open · edit ──────┐
 *   │                                     │
 *   │   the note, reading or editing      │
 *   └─────────────────────────────────────┘
 * ```
 *
 * While reading, a bottom-right button switches to editing; read-only notes show a
 * short explanation instead.
 *
 * It owns no wiring and no storage; those are [NotePageState] and the caller.
 */
@Composable
fun ColumnScope.NotePageContent(
    state: NotePageState,
    /** A headline naming this note. */
    title: String,
    /** Who this note belongs to ("Note for Tuesday's Reading" …). */
    eyebrow: String,
    onBack: () -> Unit,
    showBack: Boolean = true,
    /**
     * True when this note can't be changed here. The bar then offers no opener and no
     * Edit button, and no delete unless a [notice] is present.
     */
    readOnly: Boolean = false,
    /** The opener's label; null = no opener. */
    openLabel: String? = null,
    onOpen: (() -> Unit)? = null,
    /** Removes this note; null = not deletable. */
    onDelete: (() -> Unit)? = null,
    /** The consequence shown in the confirm dialog. */
    deleteDetail: String? = null,
    /** Shown above the note when present, in place of the read-only explanation. */
    notice: String? = null,
    /** Deleting only unlinks this note, so it skips the confirm dialog. */
    unlinks: Boolean = false,
) {
    // Whether the confirm dialog is showing. remember keeps it across recompositions but not
    // across a configuration change.
    var confirmDelete by remember { mutableStateOf(false) }
    NotePageBar(
        state = state,
        title = title,
        eyebrow = eyebrow,
        onBack = onBack.takeIf { showBack },
        openLabel = openLabel,
        onOpen = onOpen.takeIf { !readOnly },
        onDelete = onDelete?.takeIf { !readOnly || notice != null }?.let {
            // An unlinking delete runs at once; any other delete only raises the flag, and the
            // dialog below calls onDelete after confirmation.
            if (unlinks) it else ({ confirmDelete = true })
        },
        unlinks = unlinks,
    )

    // A notice replaces the generic read-only text, so at most one explanation shows.
    if (notice != null) {
        ReadOnlyNotice(notice)
    } else if (readOnly) {
        ReadOnlyNotice("You can read this note but not change it.")
    }

    // weight(1f) gives the note all height left over, keeping the toolbar pinned at the bottom;
    // the Box lets the strip and button overlay the text.
    Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
        NoteText(state, readOnly = readOnly)
        // The strip marks both EDIT and MARKDOWN modes.
        if (state.mode != NoteEditorMode.VIEW) {
            EditModeStrip(
                markdown = state.mode == NoteEditorMode.MARKDOWN,
                modifier = Modifier.align(Alignment.TopCenter),
            )
        }
        // The Edit button appears only while reading a writable note.
        if (state.mode == NoteEditorMode.VIEW && !readOnly) {
            EditButton(
                onClick = { state.switchTo(NoteEditorMode.EDIT) },
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            )
        }
    }

    // The formatting toolbar shows in EDIT only, not in MARKDOWN.
    if (state.mode == NoteEditorMode.EDIT) {
        val colors = LocalCalendarColors.current
        HorizontalDivider(color = colors.divider)
        EditorToolbar(
            active = state.editor.activeActionIds(),
            colors = colors,
            bodyFont = LocalBodyFontFamily.current,
            headerFont = LocalHeaderFontFamily.current,
            onAction = state.editor::onToolbarAction,
        )
    }

    // The null check also smart-casts onDelete for the confirm callback.
    if (confirmDelete && onDelete != null) {
        ConfirmDeleteDialog(
            title = title,
            onConfirm = { onDelete(); confirmDelete = false },
            onDismiss = { confirmDelete = false },
            detail = deleteDetail,
        )
    }
}
