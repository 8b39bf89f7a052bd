package com.ralrazo.ui.screens.base_event.notes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.ralrazo.models.EventTag
import com.ralrazo.notes.EventNotesStore
import com.ralrazo.notes.LocalNoteSharing
import com.ralrazo.notes.NoteFile
import com.ralrazo.notes.NotesEvent
import com.ralrazo.notes.NotesWatch
import com.ralrazo.notes.OccurrenceFolder
import com.ralrazo.notes.TemplateRenderer
import com.ralrazo.notes.buildNoteContext
import com.ralrazo.sharing.sync.NoteAddress
import com.ralrazo.ui.components.notes.NotePage
import com.ralrazo.ui.components.notes.rememberOpenNote
import com.ralrazo.ui.platform.rememberNoteFileLinker
import com.ralrazo.ui.screens.NewNoteSheet
import com.ralrazo.ui.screens.NewNoteUiState
import com.ralrazo.ui.screens.NoteKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The "Notes" entry for an event's detail view. Lists the occurrence's note
 * files; tapping one opens it in the editor ([NotePage]); the new-note action
 * opens the New Note dialog. Every note operation runs through [store], with
 * [occurrence] naming the occurrence the notes belong to.
 */
@Composable
fun NotesDetailCard(
    eventTitle: String,
    isRecurring: Boolean,
    occurrence: OccurrenceFolder,
    store: EventNotesStore,
    onChanged: () -> Unit,
    eventId: String? = null,
    modifier: Modifier = Modifier,
    tagNotes: List<TagNoteGroup> = emptyList(),
    onEditTag: ((EventTag) -> Unit)? = null
) {
    // One renderer for the host's lifetime.
    val renderer = remember { TemplateRenderer() }
    val sharing = LocalNoteSharing.current
    // Empty when there is no eventId, no sharing provider, or no sharedWith lookup. Recomputed
    // only when eventId or the provider changes.
    val shareWith = remember(eventId, sharing) {
        eventId?.let { sharing?.sharedWith?.invoke(it) } ?: emptyList()
    }
    // Keyed on title and occurrence, so switching to another occurrence starts from an empty list
    // instead of showing the previous one's notes until the reload finishes.
    var groups by remember(eventTitle, occurrence) { mutableStateOf<List<NoteGroup>>(emptyList()) }
    var openNote by remember { mutableStateOf<NoteFile?>(null) }
    // A tag's note open in a page, held as (tag, note) so the heading can name the tag.
    var openTagNote by remember { mutableStateOf<Pair<EventTag, TagNote>?>(null) }
    var showNewNote by remember { mutableStateOf(false) }
    // Starts titled after the event and is replaced with a fresh state whenever the title changes.
    // Otherwise it is kept across recompositions.
    var newNoteState by remember(eventTitle) { mutableStateOf(NewNoteUiState(title = eventTitle)) }
    // Rebuilt on each recomposition, so callbacks created below see the current eventId and title.
    val notesEvent = NotesEvent(eventId = eventId, eventTitle = eventTitle)

    // Reloads the occurrence's note groups from the store.
    fun refreshNotes() {
        groups = loadNotes(store, notesEvent, occurrence)
    }

    // The kind chosen when linking a file from the New Note dialog.
    var linkingKind by remember { mutableStateOf(NoteKind.WholeEvent) }
    // Groups are passed as a getter so linking reads the list current at call time. showNewNote is
    // the value from this composition.
    val onLinkFile = { name: String ->
        linkNoteFile(occurrence, store, notesEvent, onChanged, linkingKind, showNewNote, { groups }, name)
    }
    val linkFile = rememberNoteFileLinker(onLinkFile)

    // Re-scan whenever the notes revision ticks.
    val notesRevision by NotesWatch.revision.collectAsState()
    // A new revision, title or occurrence cancels the running load and starts another, so an older
    // scan can't overwrite a newer one.
    LaunchedEffect(eventTitle, occurrence, notesRevision) {
        // Off the main thread. The pane shows its empty state until the notes arrive.
        withContext(Dispatchers.Default) {
            groups = loadNotes(store, notesEvent, occurrence)
        }
    }

    val onOpenFile = { file: NoteFile -> openNote = file }
    val onNewNote = {
        resetNewNote(eventTitle, shareWith, newNoteState) { showNewNote = it }
    }
    val onOpenTagNote = { tag: EventTag, note: TagNote -> openTagNote = tag to note }
    NotesDetailCardContent(
        groups, onOpenFile, onNewNote, modifier,
        tagNotes = tagNotes, onEditTagNote = onOpenTagNote, onEditTag = onEditTag,
    )

    openNote?.let { note ->
        val noteKind = kind(note)
        val link = note.link
        // Only an explicit false from the sharing provider makes the note view-only. No eventId,
        // no provider, or a null canEdit all leave it editable.
        val canEdit = eventId == null || sharing?.canEdit?.invoke(NoteAddress(eventId, note.path)) != false
        // The subtitle joins its parts with " · ", e.g. "Standup · <kind label> · Linked File".
        // The last part appears only for a linked note.
        NotePage(
            title = note.filename.removeSuffix(".md"),
            subtitle = listOfNotNull(eventTitle, noteKind.label, link.takeIf { it != null }?.let { "Linked File" }).joinToString(" · "),
            text = note.rawMarkdown,
            onSave = { text -> saveNote(store, notesEvent, note, onChanged, text) },
            // Re-scans before leaving.
            onClose = { openNote = null; refreshNotes() },
            // The user's own writing becomes read-only on a linked file the notes
            // store can't write, or where this user is view-only.
            readOnly = !canEdit || (link != null && !link.writable),
            linkRows = if (link != null && !link.reachable) null
                else rememberOpenNote(store, notesEvent, note.path),
            onDelete = {
                deleteNote(store, notesEvent, note, onChanged, { openNote = null }, occurrence, { groups }, { groups = it })
            },
            deleteDetail = deleteDetail(noteKind, eventTitle),
            externalNotice = linkNotice(link),
            showFrontmatterInEditor = link != null,
        )
    }

    // A note owned by one of this event's tags, opened from the notes card. It
    // is the tag's own file, so it shows read-only here; editing happens on the
    // tag's own page.
    openTagNote?.let { (tag, note) ->
        NotePage(
            title = note.title,
            subtitle = "$eventTitle · From ${tag.name}",
            text = note.body,
            onSave = { _: String -> },
            onClose = { openTagNote = null },
            readOnly = true,
            externalNotice = "A note from the ${tag.name} tag. Change it on the tag's page.",
        )
    }

    if (showNewNote) {
        // Rebuilt only when the title, recurrence or occurrence changes, not on every edit to the
        // dialog state.
        val context = remember(eventTitle, isRecurring, occurrence) {
            buildNoteContext(eventTitle, isRecurring, occurrence.start, "")
        }
        // The link action is offered only when the store can link files and an eventId is present.
        // Otherwise onLinkFile is null.
        NewNoteSheet(
            state = newNoteState,
            context = context.allVariables(),
            onUpdate = { updated: NewNoteUiState -> newNoteState = updated },
            onTitleChange = { updated: String -> newNoteState = newNoteState.copy(title = updated) },
            onSubmit = { submitted: NewNoteUiState ->
                submitNewNote(store, renderer, notesEvent, isRecurring, occurrence, eventId, onChanged, sharing, { groups }, { groups = it }, { showNewNote = false }, submitted)
            },
            onDismiss = { showNewNote = false },
            // No link button where the store can't link files.
            onLinkFile = if (store.canLinkFiles && eventId != null) {
                { kind: NoteKind -> chooseLinkKind(linkFile, { linkingKind = it }, kind) }
            } else null
        )
    }
}
