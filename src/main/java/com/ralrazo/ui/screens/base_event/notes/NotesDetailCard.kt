/*
 * Renders an event's Notes card and the editors that hang off it. The notes come from
 * EventNotesStore, grouped by kind (instance, whole event, recurring), and are followed by
 * read-only notes that come from the event's tags. NotesDetailCard keeps its state in MutableState
 * holders and passes them to top-level helpers, which write to the store, call refreshNotes to
 * rebuild the groups and then call onChanged. A LaunchedEffect rescans the store off the main
 * thread each time NotesWatch's revision ticks. NotesDetailCardContent only draws the rows it is
 * given and sends taps back through callbacks.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.notes.LinkInfo
import com.ralrazo.notes.NoteScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.message_2
import com.ralrazo.ui.adaptive.clickable
import org.jetbrains.compose.resources.painterResource
import com.ralrazo.localBodyFontFamily
import com.ralrazo.localCalendarColors
import com.ralrazo.ui.screens.base_event.alerts.DefaultAlertGroup
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.ui.text.style.TextOverflow
import obnotor.composeapp.generated.resources.chevron_right
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import com.ralrazo.LightSandColors
import com.ralrazo.notes.NoteSharing
import kotlin.time.Clock
import org.jetbrains.compose.ui.tooling.preview.Preview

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
    // An empty list when there is no event id, no sharing provider, or no sharedWith hook; it is
    // recomputed only when eventId or sharing changes.
    val shareWith = remember(eventId, sharing) {
        eventId?.let { sharing?.sharedWith?.invoke(it) } ?: emptyList()
    }
    // Keyed on title and occurrence, so moving to another occurrence starts from an empty list
    // until the effect below publishes that occurrence's groups.
    val groupsState = remember(eventTitle, occurrence) { mutableStateOf<List<NoteGroup>>(emptyList()) }
    val groups by groupsState
    val openNoteState = remember { mutableStateOf<NoteFile?>(null) }
    var openNote by openNoteState
    // A tag's note open in a page, held as (tag, note) so the heading can name the tag.
    var openTagNote by remember { mutableStateOf<Pair<EventTag, TagNote>?>(null) }
    val showNewNoteState = remember { mutableStateOf(false) }
    var showNewNote by showNewNoteState
    // Reset when the title changes; newNoteClicked also overwrites it every time the dialog opens,
    // so a draft never carries over between openings.
    val newNoteStateHolder = remember(eventTitle) { mutableStateOf(NewNoteUiState(eventTitle = eventTitle)) }
    var newNoteState by newNoteStateHolder
    // Built again on every recomposition, so each callback below captures the current event id and
    // title.
    val notesEvent = NotesEvent(eventId = eventId, title = eventTitle)

    // Reloads the occurrence's note groups from the store.
    fun refreshNotes() {
        // Loads on the calling thread; the callbacks that use this run it synchronously after
        // their own store write.
        refreshNotes(store, notesEvent, occurrence, groupsState)
    }

    // The kind chosen when linking a file from the New Note dialog.
    val linkingKindState = remember { mutableStateOf(NoteKind.WholeEvent) }
    // linkAddressPicked reads linkingKindState when the picked address comes back, so the kind
    // must be set before the picker is launched.
    val onLinkFile = { name: String ->
        linkAddressPicked(occurrence, store, notesEvent, onChanged, linkingKindState, showNewNoteState, groupsState, name)
    }
    val linkFile = rememberNoteFileLinker(onLinkFile)

    // Re-scan whenever the notes revision ticks.
    val notesRevision by NotesWatch.revision.collectAsState()
    // A change to any key cancels the scan in progress and starts a new one, so a slow scan for an
    // older occurrence cannot overwrite the newer one.
    LaunchedEffect(eventTitle, occurrence, notesRevision) {
        // Off the main thread. The pane shows its empty state until the notes arrive.
        // The scan fills a scratch state; a cancelled load throws on return and never publishes.
        val fresh = withContext(Dispatchers.Default) {
            // The scratch state lets refreshNotes, which only writes into a MutableState, be
            // reused here without touching groupsState from the background dispatcher.
            val scratch = mutableStateOf<List<NoteGroup>>(emptyList())
            refreshNotes(store, notesEvent, occurrence, scratch)
            scratch.value
        }
        // Runs back on the effect's own context after withContext returns, so the UI state is only
        // written there.
        groupsState.value = fresh
    }

    val onOpenFile = { file: NoteFile -> openNote = file }
    val onNewNote = {
        newNoteClicked(eventTitle, shareWith, newNoteStateHolder, showNewNoteState)
    }
    val onOpenTagNote = { tag: EventTag, note: TagNote -> openTagNote = tag to note }
    NotesDetailCardContent(
        groups, onOpenFile, onNewNote, modifier,
        tagNotes = tagNotes, onTagNoteClick = onOpenTagNote, onEditTag = onEditTag,
    )

    openNote?.let { note ->
        val noteKind = note.kind()
        val link = note.link
        // With no event id the note is always editable. Otherwise only an explicit false from
        // canEdit locks it; a missing provider or hook gives null, and null != false is true.
        val canEdit = eventId == null || sharing?.canEdit?.invoke(NoteAddress(eventId, note.path)) != false
        // For a linked instance note, the eyebrow joins the event title, the kind's label and
        // "Linked File" with " · "; listOfNotNull drops the link part for notes that are not
        // linked.
        NotePage(
            title = note.filename.removeSuffix(".md"),
            eyebrow = listOfNotNull(eventTitle, noteKind.label, link.takeIf { it != null }?.let { "Linked File" }).joinToString(" · "),
            initialContent = note.rawMarkdown,
            onSave = { text -> noteUpdated(store, notesEvent, note, onChanged, text) },
            // Re-scans before leaving.
            onDismiss = { openNote = null; refreshNotes() },
            // The user's own writing becomes read-only on a linked file the notes
            // store can't write, or where this user is view-only.
            readOnly = !canEdit || (link != null && !link.writable),
            open = if (link != null && !link.reachable) null
                else rememberOpenNote(store, notesEvent, note.path),
            onDelete = {
                noteDeleted(store, notesEvent, note, onChanged, openNoteState, occurrence, groupsState)
            },
            deleteDetail = deleteDetail(noteKind, eventTitle),
            notice = linkNotice(link),
            unlinks = link != null,
        )
    }

    // A note owned by one of this event's tags, opened from the notes card. It
    // is the tag's own file, so it shows read-only here; editing happens on the
    // tag's own page.
    openTagNote?.let { (tag, note) ->
        NotePage(
            title = note.title,
            eyebrow = "$eventTitle · From ${tag.name}",
            initialContent = note.body,
            onSave = { _: String -> },
            onDismiss = { openTagNote = null },
            readOnly = true,
            notice = "A note from the ${tag.name} tag. Change it on the tag's page.",
        )
    }

    // The variable context is rebuilt only when the title, recurrence flag or occurrence changes,
    // not on every keystroke in the sheet.
    if (showNewNote) {
        val context = remember(eventTitle, isRecurring, occurrence) {
            buildNoteContext(eventTitle, isRecurring, occurrence.start, "")
        }
        NewNoteSheet(
            uiState = newNoteState,
            vars = context.allVariables(),
            onUiStateChange = { updated: NewNoteUiState -> newNoteState = updated },
            onAppendVariable = { token: String -> tokenInserted(newNoteStateHolder, token) },
            onCreate = { submitted: NewNoteUiState ->
                newNoteSaved(store, renderer, notesEvent, isRecurring, occurrence, eventId, onChanged, sharing, groupsState, showNewNoteState, submitted)
            },
            onDismiss = { showNewNote = false },
            instanceEnabled = isRecurring,
        )
    }
}

/**
 * Unreachability is checked before writability, so a file that has gone missing shows the
 * missing-file notice whatever its writable flag says.
 */
fun linkNotice(link: LinkInfo?): String? = when {
    link == null -> null
    !link.reachable -> "Calendite can't reach this file any more. " +
            "It may have been moved, renamed or deleted."
    !link.writable -> "This file can be read but not changed from Calendite."
    else -> "A linked file. Changes here are saved to it."
}

/**
 * A repeating master counts as Recurring even when its scope is OCCURRENCE; otherwise the scope
 * decides between Instance and WholeEvent.
 */
private fun NoteFile.kind(): NoteKind = when {
    isRepeatingMaster -> NoteKind.Recurring
    scope == NoteScope.OCCURRENCE -> NoteKind.Instance
    else -> NoteKind.WholeEvent
}

/**
 * The when has no else branch, so it compiles only while these three branches cover every
 * NoteKind.
 */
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
    // Draws the card from the groups it is given; it does no loading itself.
    val cs = LocalCalendarColors.current
    // Empty groups are dropped, so a non-recurring event never shows an empty Recurring heading.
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
        // Counts only visible groups plus tag notes. For example, groups holding 1, 2 and 0 notes
        // plus one tag with 3 notes give "NOTES · 6".
        NotesCardHeader(visible.sumOf { it.notes.size } + tagNotes.sumOf { it.notes.size }, onAdd)
        // Shown only when the event has no notes of its own. The wording switches to "of its own"
        // when tag notes will appear below.
        if (visible.isEmpty()) EmptyCardText(hasNoneOfItsOwn = tagNotes.isNotEmpty())

        visible.forEach { group ->
            GroupLabel(group)
            // A divider goes between rows but not after the last one: a group of three rows gets
            // two dividers.
            group.notes.forEachIndexed { index, note ->
                NoteLine(note, onClick = { onNoteClick(note) })
                if (index != group.notes.lastIndex) {
                    HorizontalDivider(color = cs.divider.copy(alpha = 0.55f))
                }
            }
        }

        // Tag notes always follow the event's own groups.
        TagNoteGroups(tagNotes, onTagNoteClick, onEditTag)
    }
}

// Draws a group's uppercase kind label followed by the count of its notes in a spaced row.
@Composable
private fun GroupLabel(group: NoteGroup) {
    // The label and the count share the same size and weight, so only their colours tell them
    // apart.
    val colors = LocalCalendarColors.current
    Row(
        modifier = Modifier.padding(top = 14.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            group.kind.label.uppercase(),
            color = colors.muted,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current,
            letterSpacing = 1.4.sp,
        )
        Text(
            group.notes.size.toString(),
            color = colors.faint,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}

// Header row of the notes card: a message icon, the note count label, and an add control.

@Composable
private fun NotesCardHeader(count: Int, onAdd: () -> Unit) {
    // The title's weight(1f) fills the free width, which pushes the add control to the end of the
    // row.
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            modifier = Modifier.size(34.dp).clip(RoundedCornerShape(10.dp))
                .background(colors.accentBg),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(Res.drawable.message_2),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = colors.accent,
            )
        }
        Text(
            text = "NOTES · $count",
            modifier = Modifier.weight(1f),
            color = colors.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            fontFamily = bodyFont, letterSpacing = 0.8.sp,
        )
        // The clip comes before clickable and padding, so the tap area matches the rounded
        // background, padding included.
        Box(
            modifier = Modifier.clip(RoundedCornerShape(9.dp)).background(colors.accentBg)
                .clickable(onClick = onAdd).padding(horizontal = 13.dp, vertical = 7.dp),
        ) {
            Text("+ Add", color = colors.accent, fontSize = 12.sp,
                fontWeight = FontWeight.Bold, fontFamily = bodyFont)
        }
    }
}

/**
 * Shows the card's empty-state line when the event has none of its own notes.
 */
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
    // A broken link shows "File not found" in place of the preview and leaves out the edited-time
    // footnote, since the file's content and time can't be read.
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
    // Each tag gets its own group, with a divider above it.
    val colors = localCalendarColors.current
    groups.forEach { group ->
        HorizontalDivider(
            modifier = Modifier.padding(top = 10.dp),
            color = colors.divider
        )
        // With no onEditTag, onEdit is null, so no edit callback reaches the group.
        DefaultAlertGroup(
            title = "Tag Notes",
            tag = group.tag,
            summary = group.notes.size.toString(),
            editLabel = "EDIT TAG",
            onEdit = if (onEditTag != null) { { onEditTag(group.tag) } } else null
        ) {
            // The group's body is one NoteRow per note of the tag.
            tagNoteGroupItem(group, onNoteClick)
        }
    }
}

// Draws one note row: a tappable row with a title, an optional preview and footnote,
// an optional link icon, and a trailing chevron.
@Composable
private fun NoteRow(
    title: String,
    preview: String,
    footnote: String?,
    onClick: () -> Unit,
    linked: Boolean = false,
) {
    // Shared by the event's own notes and tag notes, so both kinds of row look the same.
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // Remembered so the same interaction source survives recomposition; indication = null turns
    // off the press ripple on the row.
    val source = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(interactionSource = source, indication = null, onClick = onClick)
            .padding(vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes the remaining width, so the link and chevron icons stay pinned to
        // the end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                title,
                color = colors.text,
                fontSize = 14.5.sp,
                fontFamily = bodyFont,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A note whose body has no content line produces an empty preview, and no second line
            // is drawn for it.
            if (preview.isNotBlank()) {
                Text(
                    preview,
                    color = colors.muted,
                    fontSize = 12.sp,
                    fontFamily = bodyFont,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
            // Tag notes always pass a footnote. Event notes pass none when their link is broken.
            if (footnote != null) {
                Text(
                    footnote,
                    color = colors.faint,
                    fontSize = 11.sp,
                    fontFamily = bodyFont,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
        // The icon appears whenever a link exists, even one that is broken.
        if (linked) {
            Icon(
                Icons.Default.Link,
                contentDescription = "Linked file",
                tint = colors.muted,
                modifier = Modifier.size(16.dp),
            )
        }
        Icon(
            painterResource(Res.drawable.chevron_right),
            contentDescription = null,
            tint = colors.faint,
            modifier = Modifier.size(15.dp),
        )
    }
}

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
    // A timestamp in the future makes the difference negative, which falls into "just now".
    val deltaMs = Clock.System.now().toEpochMilliseconds() - modifiedAtEpochMillis
    val minute = 60_000L
    val hour = 60 * minute
    val day = 24 * hour
    // Integer division rounds down. For example, 5.5 hours is 19,800,000 ms, and 19,800,000 /
    // 3,600,000 is 5, which gives "Edited 5 hours ago"; 90 seconds gives "Edited 1 minute ago".
    return when {
        deltaMs < minute -> "Edited just now"
        deltaMs < hour -> {
            val m = deltaMs / minute
            "Edited $m minute${editedLabelPlural(m)} ago"
        }
        deltaMs < day -> {
            val h = deltaMs / hour
            "Edited $h hour${editedLabelPlural(h)} ago"
        }
        // Seven days or more all share one label instead of counting weeks.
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
    // Timestamps are offset from now so the footnotes read "2 days" and "5 hours" ago.
    val now = kotlin.time.Clock.System.now().toEpochMilliseconds()
    val notes = listOf(
        NoteFile("Agenda.md", NoteScope.EVENT, "## Agenda\nTalk through the release checklist before we commit to the cut-off.", now - 2 * 86_400_000L),
        NoteFile("Sprint 42 Blockers.md", NoteScope.EVENT, "CI runner queue is backed up again; flag it if the build is red.", now - 5 * 3_600_000L),
    )
    // Supplies a colour scheme, which the preview needs because the card reads
    // LocalCalendarColors.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        previewContent(now, notes)
    }
}

/**
 * Receives the address picked in the file linker and attaches that file to the event's notes.
 */
private fun linkAddressPicked(
    occurrence: OccurrenceFolder?,
    store: EventNotesStore,
    notesEvent: NotesEvent,
    onChanged: () -> Unit,
    linkingKindState: androidx.compose.runtime.MutableState<NoteKind>,
    showNewNoteState: androidx.compose.runtime.MutableState<Boolean>,
    groupsState: androidx.compose.runtime.MutableState<List<NoteGroup>>,
    address: String?) {
    // A null address leaves the New Note sheet open and the store untouched.
    if (address == null) return
    // Only the Instance kind ties the link to this occurrence; any other kind passes a null
    // target.
    val target = if (readLinkingKind(linkingKindState) == NoteKind.Instance) occurrence else null
    store.linkFile(notesEvent, target, address)
    // The sheet closes before the rescan, so the newly linked note shows in the card rather than
    // behind the dialog.
    writeShowNewNote(showNewNoteState, false)
    refreshNotes(store, notesEvent, occurrence, groupsState)
    onChanged()
}

/**
 * Opens the given file in the note page by setting the open-note state.
 */
private fun openNoteClicked(openNoteState: androidx.compose.runtime.MutableState<NoteFile?>, file: NoteFile) {
    writeOpenNote(openNoteState, file)
}

/**
 * Opens the New Note sheet with a fresh draft.
 */
private fun newNoteClicked(
    eventTitle: String,
    shareWith: List<String>,
    newNoteState: androidx.compose.runtime.MutableState<NewNoteUiState>,
    showNewNoteState: androidx.compose.runtime.MutableState<Boolean>) {
    // A fresh draft is seeded with the title and the people the event is shared with, so anything
    // typed earlier is discarded.
    writeNewNoteState(newNoteState, NewNoteUiState(eventTitle = eventTitle, shareWith = shareWith))
    writeShowNewNote(showNewNoteState, true)
}

/**
 * Records the tag with its note so the page heading can name the tag.
 */
private fun tagNoteClicked(openTagNoteState: androidx.compose.runtime.MutableState<Pair<EventTag, TagNote>?>, tag: EventTag, note: TagNote) {
    writeOpenTagNote(openTagNoteState, tag to note)
}

/**
 * Saves edited text to the note's path and signals the change.
 */
private fun noteUpdated(store: EventNotesStore, notesEvent: NotesEvent, note: NoteFile, onChanged: () -> Unit, updated: String) {
    // Only writes and signals; the card is rescanned when the page is dismissed, not on every
    // save.
    store.writeNote(notesEvent, note.path, updated)
    onChanged()
}

/**
 * Deletes the open note and refreshes the card.
 */
private fun noteDeleted(
    store: EventNotesStore,
    notesEvent: NotesEvent,
    note: NoteFile,
    onChanged: () -> Unit,
    openNoteState: androidx.compose.runtime.MutableState<NoteFile?>,
    occurrence: OccurrenceFolder?,
    groupsState: androidx.compose.runtime.MutableState<List<NoteGroup>>) {
    store.deleteNote(notesEvent, note.path)
    // Closes the page before the rescan, so it never stays open on a path that has just been
    // deleted.
    writeOpenNote(openNoteState, null)
    refreshNotes(store, notesEvent, occurrence, groupsState)
    onChanged()
}

/**
 * Accepts note text and does nothing with it.
 */
private fun noteTextIgnored(text: String) {}

/**
 * Replaces the draft with the updated state from the sheet.
 */
private fun newNoteStateChanged(newNoteState: androidx.compose.runtime.MutableState<NewNoteUiState>, it: NewNoteUiState) = writeNewNoteState(newNoteState, it)

/**
 * Appends the token to the end of the body, not at the cursor. For example, a body "Hi " and token
 * "{x}" give "Hi {x}".
 */
private fun tokenInserted(newNoteState: androidx.compose.runtime.MutableState<NewNoteUiState>, token: String) =
    writeNewNoteState(newNoteState, readNewNoteState(newNoteState).copy(body = readNewNoteState(newNoteState).body + token))

/**
 * Does nothing when there is no sharing provider or when it has no keepPrivate hook.
 */
private fun keepPrivateAddress(sharing: NoteSharing?, id: String, path: String) {
    sharing?.keepPrivate?.invoke(NoteAddress(id, path))
}

/**
 * Writes the new note to the store, refreshes the card and closes the sheet.
 */
private fun newNoteSaved(
    store: EventNotesStore,
    renderer: TemplateRenderer,
    notesEvent: NotesEvent,
    isRecurring: Boolean,
    occurrence: OccurrenceFolder,
    eventId: String?,
    onChanged: () -> Unit,
    sharing: NoteSharing?,
    groupsState: androidx.compose.runtime.MutableState<List<NoteGroup>>,
    showNewNoteState: androidx.compose.runtime.MutableState<Boolean>,
    saved: NewNoteUiState) {
    // Only with an event id is the saved note's path handed to the sharing keep-private hook.
    val onVaultPathKnown: ((String) -> Unit)? =
        if (eventId != null) { { path -> keepPrivateAddress(sharing, eventId, path) } } else null
    // Rendering and writing are left to persistNewNote; once it has a path, the keep-private
    // callback, when present, receives it.
    com.ralrazo.ui.components.notes.persistNewNote(store, renderer, saved, notesEvent, isRecurring, occurrence, keepPrivate = onVaultPathKnown)
    // The rescan runs synchronously before onChanged, so listeners see the store after the new
    // note is written.
    refreshNotes(store, notesEvent, occurrence, groupsState)
    onChanged()
    writeShowNewNote(showNewNoteState, false)
}

/**
 * Stores the kind first, because linkAddressPicked reads it when the address comes back.
 */
private fun linkKindSelected(linkFile: () -> Unit, linkingKindState: androidx.compose.runtime.MutableState<NoteKind>, kind: NoteKind) {
    writeLinkingKind(linkingKindState, kind)
    linkFile()
}

/**
 * Returns the current groups.
 */
private fun readGroups(groupsState: androidx.compose.runtime.MutableState<List<NoteGroup>>) = groupsState.value

/**
 * Replaces the groups the card draws.
 */
private fun writeGroups(groupsState: androidx.compose.runtime.MutableState<List<NoteGroup>>, list: List<NoteGroup>) {
    groupsState.value = list
}

/**
 * Returns the note open in the page, if any.
 */
private fun readOpenNote(openNoteState: androidx.compose.runtime.MutableState<NoteFile?>) = openNoteState.value

/**
 * Opens a note in the page, or closes the page when given null.
 */
private fun writeOpenNote(openNoteState: androidx.compose.runtime.MutableState<NoteFile?>, file: NoteFile?) {
    openNoteState.value = file
}

/**
 * Returns the tag note open in the page, if any.
 */
private fun readOpenTagNote(openTagNoteState: androidx.compose.runtime.MutableState<Pair<EventTag, TagNote>?>) = openTagNoteState.value

/**
 * Opens a tag note in the page, or closes it when given null.
 */
private fun writeOpenTagNote(openTagNoteState: androidx.compose.runtime.MutableState<Pair<EventTag, TagNote>?>, pair: Pair<EventTag, TagNote>?) {
    openTagNoteState.value = pair
}

/**
 * Tells whether the New Note sheet is showing.
 */
private fun readShowNewNote(showNewNoteState: androidx.compose.runtime.MutableState<Boolean>) = showNewNoteState.value

/**
 * Shows or hides the New Note sheet.
 */
private fun writeShowNewNote(showNewNoteState: androidx.compose.runtime.MutableState<Boolean>, b: Boolean) {
    showNewNoteState.value = b
}

/**
 * Returns the current New Note draft.
 */
private fun readNewNoteState(newNoteState: androidx.compose.runtime.MutableState<NewNoteUiState>) = newNoteState.value

/**
 * Replaces the New Note draft.
 */
private fun writeNewNoteState(newNoteState: androidx.compose.runtime.MutableState<NewNoteUiState>, state: NewNoteUiState) {
    newNoteState.value = state
}

/**
 * Lists the three kinds from the store and replaces groupsState in one write.
 */
internal fun refreshNotes(
    store: EventNotesStore,
    notesEvent: NotesEvent,
    occurrence: OccurrenceFolder?,
    groupsState: androidx.compose.runtime.MutableState<List<NoteGroup>>
) {
    // The list order sets the display order: instance notes first, then whole-event notes, then
    // recurring masters. A null occurrence is passed to the store as it is.
    val groups = listOf(
        NoteGroup(NoteKind.Instance, store.listOccurrenceNotes(notesEvent, occurrence, null)),
        NoteGroup(NoteKind.WholeEvent, store.listWholeEventNotes(notesEvent)),
        NoteGroup(NoteKind.Recurring, store.listRepeatingMasters(notesEvent)),
    )
    writeGroups(groupsState, groups)
}

/**
 * Returns the kind chosen for the next link.
 */
private fun readLinkingKind(linkingKindState: androidx.compose.runtime.MutableState<NoteKind>) = linkingKindState.value

/**
 * Sets the kind used when the next picked file is linked.
 */
private fun writeLinkingKind(linkingKindState: androidx.compose.runtime.MutableState<NoteKind>, kind: NoteKind) {
    linkingKindState.value = kind
}

/**
 * Returns the current notes revision.
 */
private fun readNotesRevision(notesRevisionState: State<Int>) = notesRevisionState.value

/**
 * Accepts a tag-note tap and does nothing with it.
 */
private fun ignoreTagNoteClick(tag: EventTag, note: TagNote) {}

// One row per note of a tag group, each pointing back at the tag it comes from.
@Composable
private fun tagNoteGroupItem(
    group: TagNoteGroup,
    onNoteClick: (EventTag, TagNote) -> Unit,
) {
    // Every tag note gets the footnote "From" followed by the tag's name instead of an edited
    // time.
    group.notes.forEach { note ->
        val titleText = note.title
        val preview = firstContentLine(note.body)
        val footnote = "From ${group.tag.name}"
        // The click lambda is remembered per callback, group and note, so the row gets the same
        // lambda on recomposition unless one of those changes.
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
 * Only exactly 1 takes the singular, so 0 would read "0 minutes".
 */
private fun editedLabelPlural(n: Long): String = if (n == 1L) "" else "s"

@Composable
private fun previewContent(now: Long, notes: List<NoteFile>) {
    // The Recurring group is empty and is filtered out, so the preview shows two groups and the
    // header reads "NOTES · 3".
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
        onNoteClick = {},
        onAdd = {},
    )
}
