package com.ralrazo.ui.new_event

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.plus
import obnotor.composeapp.generated.resources.x

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.notes.LocalEventNotesStore
import com.ralrazo.notes.NotesEvent
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.CollapsibleField
import com.ralrazo.ui.components.notes.EditorSizing
import com.ralrazo.ui.components.notes.MarkdownEditorBlock
import com.ralrazo.ui.components.notes.NoteEditorMode
import com.ralrazo.ui.components.notes.rememberMarkdownEditorBlockState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

import org.jetbrains.compose.resources.painterResource

/**
 * Description field — collapsed to an "Add Description" link while the description is null,
 * expanded into a growing markdown editor block once it is set.
 *
 * Edits mirror into `state.description` and, for a new event, are written to the notes store
 * as `.md`. Remounting the editor reads the same field, so it reopens with the saved description.
 */
@Composable
fun DescriptionField(
    state: NewEventFormState,
    onStateChange: (NewEventFormState) -> Unit,
    modifier: Modifier = Modifier,
    /** Event id used for the notes store (null when absent). */
    eventId: String? = null,
    /** When true, the description is not written to the notes store from here. */
    editsSavedEvent: Boolean = false,
) {
    val store = LocalEventNotesStore.current
    val scope = rememberCoroutineScope()
    // Null means collapsed; an empty string means expanded with an empty editor.
    val expanded = state.description != null

    // Latest state for the debounced write effect.
    val stateRef = rememberUpdatedState(state)

    // Editor seeded from the current description.
    val editorState = rememberMarkdownEditorBlockState(
        initialMarkdown = state.description ?: "",
        initialMode = NoteEditorMode.EDIT,
        seedKey = expanded,
    )

    // Debounced persist: after typing settles, sync state and write the folder + .md.
    LaunchedEffect(editorState, state.title, expanded) {
        // While collapsed nothing is collected. Because expanded and title are keys, a change to
        // either restarts the effect, dropping any pending write; the restarted collection writes
        // the current text again under the new title.
        if (!expanded) return@LaunchedEffect
        // collectLatest cancels the pending delay whenever the markdown changes again. Only text
        // left unchanged for 400 ms is synced and written, so typing "abc" quickly produces one
        // write of "abc".
        snapshotFlow { editorState.currentMarkdown() }.collectLatest { markdown ->
            delay(400)
            // Read through stateRef because the effect does not restart on every state change. The
            // captured state would be stale, and copying it would revert fields edited elsewhere
            // since launch.
            val latest = stateRef.value
            // Skips the callback when the parent already holds this text, e.g. the seeded
            // description on first emission.
            if (latest.description != markdown) onStateChange(latest.copy(description = markdown))
            // Nothing is written to the store while the title is blank, or when editsSavedEvent is
            // true; the state sync above still happens.
            if (!editsSavedEvent && store != null && latest.title.isNotBlank()) {
                withContext(kotlinx.coroutines.Dispatchers.Default) {
                    val evt = NotesEvent(eventId = eventId, title = latest.title)
                    // The folder is ensured before every description write, not only the first.
                    store.ensureFolder(evt)
                    store.writeDescription(evt, markdown)
                }
            }
        }
    }

    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Setting "" rather than null flips expanded, which remounts the editor through remountKey
        // and starts the write effect.
        if (!expanded) AddDescriptionLink(onClick = { onStateChange(state.copy(description = "")) })
        CollapsibleField(visible = expanded) {
            // Growing editor; changes are persisted by the debounced effect above.
            MarkdownEditorBlock(
                state = editorState,
                sizing = EditorSizing.Grow(maxHeight = 360.dp),
            )
            RemoveDescriptionLink(onClick = {
                val removedTitle = state.title
                onStateChange(state.copy(description = null))
                // Clear the stored markdown for a new event. Null-ing description also cancels any
                // pending debounced write above.
                if (!editsSavedEvent && store != null && removedTitle.isNotBlank()) {
                    // Uses the composable's scope, not the effect's, so this write survives the
                    // collapse that cancels the effect.
                    scope.launch(Dispatchers.Default) {
                        store.writeDescription(NotesEvent(eventId = eventId, title = removedTitle), "")
                    }
                }
            })
        }
    }
}

/** Small clickable "Add Description" with a plus icon. */
@Composable
fun AddDescriptionLink(onClick: () -> Unit, label: String = "Add Description") {
    val theme = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // Remembered so the same source survives recomposition; indication = null draws no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .wrapContentWidth()
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(Res.drawable.plus),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = theme.accent,
        )
        Text(
            text = label,
            color = theme.accent,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = bodyFont,
        )
    }
}

/** Subtle inverse action under the markdown area to collapse the description back to the link. */
@Composable
private fun RemoveDescriptionLink(onClick: () -> Unit) {
    val theme = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .wrapContentWidth()
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(Res.drawable.x),
            contentDescription = null,
            modifier = Modifier.size(13.dp),
            tint = theme.faint,
        )
        Text(
            text = "Remove Description",
            color = theme.faint,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = bodyFont,
        )
    }
}
