package com.ralrazo.ui.screens.base_event.notes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import com.ralrazo.LightSandColors
import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.EventTag
import com.ralrazo.notes.EventNotesStore
import com.ralrazo.notes.NoteFile
import com.ralrazo.notes.NoteScope
import com.ralrazo.notes.NoteSharing
import com.ralrazo.notes.NotesEvent
import com.ralrazo.notes.OccurrenceFolder
import com.ralrazo.notes.TemplateRenderer
import com.ralrazo.sharing.sync.NoteAddress
import com.ralrazo.ui.screens.NewNoteUiState
import com.ralrazo.ui.screens.NoteKind
import kotlin.time.Clock
import org.jetbrains.compose.ui.tooling.preview.Preview

/** First non-blank line, stripped of common markdown decoration. */
private fun firstContentLine(markdown: String): String =
    markdown.lines().firstOrNull { it.isNotBlank() }
        ?.trim()
        ?.trimStart('#', '>', '-', '*', ' ')
        ?.replace("**", "")
        ?.replace("`", "")
        .orEmpty()

/** "Edited 4 hours ago" style label from a millisecond modified-at timestamp. */
private fun editedLabel(modifiedAtEpochMillis: Long): String {
    // A future timestamp gives a negative delta, so it also reads "Edited just now".
    val deltaMs = Clock.System.now().toEpochMilliseconds() - modifiedAtEpochMillis
    val minute = 60_000L
    val hour = 60 * minute
    val day = 24 * hour
    return when {
        deltaMs < minute -> "Edited just now"
        deltaMs < hour -> {
            val m = deltaMs / minute
            "Edited $m minute${editedLabelPlural(m)} ago"
        }
        // Integer division truncates, so 119 minutes (7,140,000 ms) gives "Edited 1 hour ago", not
        // 2.
        deltaMs < day -> {
            val h = deltaMs / hour
            "Edited $h hour${editedLabelPlural(h)} ago"
        }
        deltaMs < 7 * day -> {
            val d = deltaMs / day
            "Edited $d day${editedLabelPlural(d)} ago"
        }
        else -> "Edited over a week ago"
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun NotesDetailCard_Preview() {
    val now = kotlin.time.Clock.System.now().toEpochMilliseconds()
    // 2 days (86,400,000 ms each) and 5 hours (3,600,000 ms each) back show "Edited 2 days ago"
    // and "Edited 5 hours ago".
    val notes = listOf(
        NoteFile("Agenda.md", NoteScope.EVENT, "## Agenda\nTalk through the release checklist before we commit to the cut-off.", now - 2 * 86_400_000L),
        NoteFile("Sprint 42 Blockers.md", NoteScope.EVENT, "CI runner queue is backed up again; flag it if the build is red.", now - 5 * 3_600_000L),
    )
    // The preview supplies the colors explicitly because the card reads them from
    // LocalCalendarColors.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        NotesDetailCard_Preview_lambda_0(now, notes)
    }
}

private fun linkAddressPicked(
    occurrence: OccurrenceFolder?,
    store: EventNotesStore,
    notesEvent: NotesEvent,
    onChanged: () -> Unit,
    linkingKindState: androidx.compose.runtime.MutableState<NoteKind>,
    showNewNoteState: androidx.compose.runtime.MutableState<Boolean>,
    groupsState: androidx.compose.runtime.MutableState<List<NoteGroup>>,
    address: String?) {
    // A null address leaves the store, the dialog and the groups untouched.
    if (address == null) return
    // Only the Instance kind links into the occurrence folder. Any other kind passes a null
    // target.
    val target = if (readLinkingKind(linkingKindState) == NoteKind.Instance) occurrence else null
    store.linkFile(notesEvent, target, address)
    writeShowNewNote(showNewNoteState, false)
    refreshNotes(store, notesEvent, occurrence, groupsState)
    onChanged()
}

private fun openNoteClicked(openNoteState: androidx.compose.runtime.MutableState<NoteFile?>, file: NoteFile) {
    writeOpenNote(openNoteState, file)
}

private fun newNoteClicked(
    eventTitle: String,
    shareWith: List<NoteAddress>,
    newNoteState: androidx.compose.runtime.MutableState<NewNoteUiState>,
    showNewNoteState: androidx.compose.runtime.MutableState<Boolean>) {
    // Opening the dialog starts a fresh state, so any earlier draft body is dropped. Only the
    // title and recipients carry over.
    writeNewNoteState(newNoteState, NewNoteUiState(eventTitle = eventTitle, shareWith = shareWith))
    writeShowNewNote(showNewNoteState, true)
}

private fun tagNoteClicked(openTagNoteState: androidx.compose.runtime.MutableState<Pair<EventTag, TagNote>?>, tag: EventTag, note: TagNote) {
    writeOpenTagNote(openTagNoteState, tag to note)
}

private fun noteUpdated(store: EventNotesStore, notesEvent: NotesEvent, note: NoteFile, onChanged: () -> Unit, updated: String) {
    // This only writes the body. The groups are not re-listed here.
    store.writeNote(notesEvent, note.path, updated)
    onChanged()
}

private fun noteDeleted(
    store: EventNotesStore,
    notesEvent: NotesEvent,
    note: NoteFile,
    onChanged: () -> Unit,
    openNoteState: androidx.compose.runtime.MutableState<NoteFile?>,
    occurrence: OccurrenceFolder?,
    groupsState: androidx.compose.runtime.MutableState<List<NoteGroup>>) {
    // The open note is cleared before refreshing so that no view stays bound to the deleted path.
    store.deleteNote(notesEvent, note.path)
    writeOpenNote(openNoteState, null)
    refreshNotes(store, notesEvent, occurrence, groupsState)
    onChanged()
}

private fun noteTextIgnored(text: String) {}

private fun newNoteStateChanged(newNoteState: androidx.compose.runtime.MutableState<NewNoteUiState>, it: NewNoteUiState) = writeNewNoteState(newNoteState, it)

/**
 * The token is appended to the end of the body, not at a cursor position.
 */
private fun tokenInserted(newNoteState: androidx.compose.runtime.MutableState<NewNoteUiState>, token: String) =
    writeNewNoteState(newNoteState, readNewNoteState(newNoteState).copy(body = readNewNoteState(newNoteState).body + token))

private fun keepPrivateAddress(sharing: NoteSharing?, id: String, path: String) {
    // Without a sharing hook this does nothing.
    sharing?.keepPrivate?.invoke(NoteAddress(id, path))
}

private fun newNoteSaved(
    store: EventNotesStore,
    renderer: TemplateRenderer,
    notesEvent: NotesEvent,
    isRecurring: Boolean,
    occurrence: OccurrenceFolder?,
    eventId: String?,
    onChanged: () -> Unit,
    sharing: NoteSharing?,
    groupsState: androidx.compose.runtime.MutableState<List<NoteGroup>>,
    showNewNoteState: androidx.compose.runtime.MutableState<Boolean>,
    saved: NewNoteUiState) {
    // Only with an event id is the saved note's path handed to the sharing keep-private hook.
    val onVaultPathKnown: ((String) -> Unit)? =
        if (eventId != null) { { path -> keepPrivateAddress(sharing, eventId, path) } } else null
    // The note is persisted before refreshNotes so that the re-listed groups include it. The
    // dialog closes only after the store and the listeners are updated.
    com.ralrazo.ui.components.notes.persistNewNote(store, renderer, saved, notesEvent, isRecurring, occurrence, onVaultPathKnown = onVaultPathKnown)
    refreshNotes(store, notesEvent, occurrence, groupsState)
    onChanged()
    writeShowNewNote(showNewNoteState, false)
}

private fun linkKindSelected(linkFile: () -> Unit, linkingKindState: androidx.compose.runtime.MutableState<NoteKind>, kind: NoteKind) {
    // The kind is stored before linkFile runs because linkAddressPicked reads it later to choose
    // the link target.
    writeLinkingKind(linkingKindState, kind)
    linkFile()
}

private fun readGroups(groupsState: androidx.compose.runtime.MutableState<List<NoteGroup>>) = groupsState.value

private fun writeGroups(groupsState: androidx.compose.runtime.MutableState<List<NoteGroup>>, list: List<NoteGroup>) {
    groupsState.value = list
}

private fun readOpenNote(openNoteState: androidx.compose.runtime.MutableState<NoteFile?>) = openNoteState.value

private fun writeOpenNote(openNoteState: androidx.compose.runtime.MutableState<NoteFile?>, file: NoteFile?) {
    openNoteState.value = file
}

private fun readOpenTagNote(openTagNoteState: androidx.compose.runtime.MutableState<Pair<EventTag, TagNote>?>) = openTagNoteState.value

private fun writeOpenTagNote(openTagNoteState: androidx.compose.runtime.MutableState<Pair<EventTag, TagNote>?>, pair: Pair<EventTag, TagNote>?) {
    openTagNoteState.value = pair
}

private fun readShowNewNote(showNewNoteState: androidx.compose.runtime.MutableState<Boolean>) = showNewNoteState.value

private fun writeShowNewNote(showNewNoteState: androidx.compose.runtime.MutableState<Boolean>, b: Boolean) {
    showNewNoteState.value = b
}

private fun readNewNoteState(newNoteState: androidx.compose.runtime.MutableState<NewNoteUiState>) = newNoteState.value

private fun writeNewNoteState(newNoteState: androidx.compose.runtime.MutableState<NewNoteUiState>, state: NewNoteUiState) {
    newNoteState.value = state
}

private fun refreshNotes(
    store: EventNotesStore,
    notesEvent: NotesEvent,
    occurrence: OccurrenceFolder?,
    groupsState: androidx.compose.runtime.MutableState<List<NoteGroup>>
) {
    // There are always three groups, in the fixed order Instance, WholeEvent, Recurring.
    val groups = listOf(
        NoteGroup(NoteKind.Instance, store.listOccurrenceNotes(notesEvent, occurrence, null)),
        NoteGroup(NoteKind.WholeEvent, store.listWholeEventNotes(notesEvent)),
        NoteGroup(NoteKind.Recurring, store.listRepeatingMasters(notesEvent)),
    )
    writeGroups(groupsState, groups)
}

private fun readLinkingKind(linkingKindState: androidx.compose.runtime.MutableState<NoteKind>) = linkingKindState.value

private fun writeLinkingKind(linkingKindState: androidx.compose.runtime.MutableState<NoteKind>, kind: NoteKind) {
    linkingKindState.value = kind
}

private fun readNotesRevision(notesRevisionState: State<Int>) = notesRevisionState.value

private fun ignoreTagNoteClick(tag: EventTag, note: TagNote) {}
