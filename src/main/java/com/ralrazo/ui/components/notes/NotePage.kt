package com.ralrazo.ui.components.notes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ralrazo.ui.inSubPanel
import com.ralrazo.ui.sheets.AppBottomSheet
import com.mohamedrejeb.richeditor.model.rememberRichTextState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

private const val AUTOSAVE_DELAY_MS = 800L

private const val SAMPLE =
    "# Agenda\n\nTalk through the release checklist before we commit to the cut-off.\n\n## Before the day\n\n- Book the room\n- Send the deck round"

/**
 * The note detail reader/editor sheet: an [AppBottomSheet] inside a sub-panel, a [Dialog] otherwise.
 *
 * [readOnly] presents the note as viewable but off-limits to edit.
 * [notice] is shown in the sheet header.
 * [unlinks] + [onDelete] wire the delete action; null + false = no delete affordance.
 */
@Composable
fun NotePage(
    title: String,
    eyebrow: String,
    initialContent: String,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
    readOnly: Boolean = false,
    open: OpenNote? = null,
    onDelete: (() -> Unit)? = null,
    deleteDetail: String? = null,
    notice: String? = null,
    unlinks: Boolean = false,
) {
    val state = rememberNotePageState(initialContent, onSave)
    // Leaving always flushes unsaved edits before the sheet closes.
    val leave = remember(state, onDismiss) {
        {
            state.saveIfChanged()
            onDismiss()
        }
    }
    AutosaveWhileWriting(state)
    val content: @Composable ColumnScope.() -> Unit = {
        NotePageBody(state, title, eyebrow, leave, readOnly, open, onDelete, deleteDetail, notice, unlinks)
    }
    if (inSubPanel()) {
        AppBottomSheet(leave, content = content)
    } else {
        // A tap outside does not close the dialog. A back press still goes through leave, so edits
        // are saved.
        Dialog(leave, DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)) {
            Column { content() }
        }
    }
}

@Composable
fun rememberNotePageState(
    initialContent: String,
    onSave: (String) -> Unit,
    initialMode: NoteEditorMode = NoteEditorMode.VIEW,
): NotePageState {
    // The remembered state is keyed only on initialContent, so it reads onSave through this holder
    // to always call the newest callback without being rebuilt.
    val latestSave = rememberUpdatedState(onSave)
    val richTextState = rememberRichTextState()
    // New initialContent rebuilds the editor state and discards edits not yet saved. The same
    // richTextState is reused.
    return remember(initialContent) {
        NotePageState(MarkdownEditorBlockState(initialContent, initialMode, richTextState), latestSave)
    }
}

// Watches the markdown while editing (null in view mode) and saves once the typing pauses.
@Composable
private fun AutosaveWhileWriting(state: NotePageState) {
    LaunchedEffect(state) {
        // snapshotFlow skips equal values, so re-reading unchanged markdown starts no new
        // countdown.
        snapshotFlow { if (state.mode == NoteEditorMode.VIEW) null else state.editor.currentMarkdown() }
            .collectLatest { markdown ->
                if (markdown != null) {
                    // collectLatest cancels this delay whenever the markdown changes again, so a
                    // save runs only after 800 ms with no further edits. Switching to view mode
                    // emits null, which also drops a pending save.
                    delay(AUTOSAVE_DELAY_MS)
                    state.saveIfChanged()
                }
            }
    }
}
