/*
 * Shows one note in a reader/editor that can switch between reading, rich-text editing and raw
 * markdown editing, hosted in an AppBottomSheet inside a sub-panel or in a Dialog elsewhere.
 * NotePage builds a NotePageState through rememberNotePageState, starts the autosave effect and
 * hands the state to NotePageContent. The mode held in that state decides which bar controls, body
 * editor, strip and toolbar are drawn. Edits are saved through saveIfChanged after an 800 ms pause
 * in typing and again whenever the page is left. Delete goes through a confirm dialog unless it
 * only unlinks the note, and the previews render the page with a fixed light palette.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mohamedrejeb.richeditor.ui.BasicRichTextEditor
import com.ralrazo.CalendarColors
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.lightSandColors
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.ConfirmDeleteDialog
import com.ralrazo.ui.components.deleteAmber
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * How long the markdown must stay unchanged while editing before an autosave runs.
 */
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
    // The state is keyed on initialContent, so passing different content builds a fresh state and
    // drops any unsaved edits held by the old one.
    val state = rememberNotePageState(initialContent, onSave)
    // Leaving always flushes unsaved edits before the sheet closes.
    val leave = remember(state, onDismiss) {
        {
            // Saving comes before onDismiss, so the caller already has the final text when it
            // closes the page.
            state.saveIfChanged()
            onDismiss()
        }
    }
    // Started before the host is chosen, so autosave runs the same way for the sheet and the
    // dialog.
    AutosaveWhileWriting(state)
    // Both hosts draw this same column. The open?.sheets content is placed after the page, so any
    // sheets that OpenNote supplies live inside the same host.
    val content: @Composable ColumnScope.() -> Unit = {
        NotePageContent(
            state, title, eyebrow, leave,
            readOnly = readOnly,
            openLabel = open?.label,
            onOpen = open?.start,
            onDelete = onDelete,
            deleteDetail = deleteDetail,
            notice = notice,
            unlinks = unlinks,
        )
        open?.sheets?.invoke()
    }
    // inSubPanel() picks the host. Both the sheet's and the dialog's dismiss paths go through
    // leave, so every way out saves first.
    if (inSubPanel()) {
        AppBottomSheet(leave, content = content)
    } else {
        // With dismissOnClickOutside = false, taps outside the dialog are ignored and only a
        // dismiss request such as back reaches leave. usePlatformDefaultWidth = false lets the
        // content set its own width.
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
    // Wrapping onSave this way means the remembered state always calls the newest callback, even
    // though the state is only rebuilt when initialContent changes.
    val latestSave = rememberUpdatedState(onSave)
    // Remembered apart from the keyed block, so the same rich text state is reused when
    // initialContent changes and a new NotePageState wraps it.
    val richTextState = rememberRichTextState()
    return remember(initialContent) {
        // initialMode is not a key here, so changing it after the first composition has no effect
        // until initialContent changes.
        NotePageState(MarkdownEditorBlockState(initialContent, initialMode, richTextState), latestSave)
    }
}

// Watches the markdown while editing (null in view mode) and saves once the typing pauses.
@Composable
private fun AutosaveWhileWriting(state: NotePageState) {
    // Keyed on state, so the watcher restarts when rememberNotePageState hands back a new state.
    LaunchedEffect(state) {
        // snapshotFlow re-reads mode and markdown whenever either changes and emits only when the
        // result differs. Entering view mode emits null.
        snapshotFlow { if (state.mode == NoteEditorMode.VIEW) null else state.editor.currentMarkdown() }
            .collectLatest { markdown ->
                if (markdown != null) {
                    // collectLatest cancels this wait whenever a newer value arrives. For edits at
                    // 0, 300 and 600 ms, only the last wait finishes and the save runs at about
                    // 1400 ms. A null from switching to view also cancels a pending wait.
                    delay(AUTOSAVE_DELAY_MS)
                    state.saveIfChanged()
                }
            }
    }
}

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
    // Local to this composition. The flag is lost if the page leaves composition while the dialog
    // is up.
    var confirmDelete by remember { mutableStateOf(false) }
    // Bar callbacks are filtered here: the back button needs showBack, the opener needs an
    // editable note, and delete needs an editable note or a notice.
    NotePageBar(
        state = state,
        title = title,
        eyebrow = eyebrow,
        onBack = onBack.takeIf { showBack },
        openLabel = openLabel,
        onOpen = onOpen.takeIf { !readOnly },
        onDelete = onDelete?.takeIf { !readOnly || notice != null }?.let {
            // When unlinking, the caller's onDelete runs at once. Otherwise the bar only raises
            // confirmDelete, and the dialog below calls onDelete after confirmation.
            if (unlinks) it else ({ confirmDelete = true })
        },
        unlinks = unlinks,
    )

    // A notice replaces the default read-only sentence. A note that is both read-only and has a
    // notice shows only the notice.
    if (notice != null) {
        ReadOnlyNotice(notice)
    } else if (readOnly) {
        ReadOnlyNotice("You can read this note but not change it.")
    }

    // weight(1f) gives the body all the height left between the bar and notice above and the
    // toolbar below. That weight is why this composable extends ColumnScope.
    Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
        NoteText(state, readOnly = readOnly)
        // The strip overlays the top of the body in both editing modes. Its text changes for
        // markdown.
        if (state.mode != NoteEditorMode.VIEW) {
            EditModeStrip(
                markdown = state.mode == NoteEditorMode.MARKDOWN,
                modifier = Modifier.align(Alignment.TopCenter),
            )
        }
        // The floating Edit button only appears while reading an editable note. Read-only notes
        // never leave view mode from here.
        if (state.mode == NoteEditorMode.VIEW && !readOnly) {
            EditButton(
                onClick = { state.switchTo(NoteEditorMode.EDIT) },
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            )
        }
    }

    // The formatting toolbar is only for rich editing. In markdown mode the user types the syntax
    // directly.
    if (state.mode == NoteEditorMode.EDIT) {
        val colors = LocalCalendarColors.current
        HorizontalDivider(color = colors.divider)
        // activeIds is read again on every recomposition, so button highlights follow the current
        // selection in the rich editor.
        EditorToolbar(
            activeIds = state.editor.activeActionIds(),
            colors = colors,
            inter = LocalBodyFontFamily.current,
            headerFont = LocalHeaderFontFamily.current,
            onAction = state.editor::onToolbarAction,
        )
    }

    // This checks the caller's onDelete, not the filtered one, and confirmDelete can only become
    // true through the confirm path set up above.
    if (confirmDelete && onDelete != null) {
        // onConfirm runs the delete before clearing the flag. Dismissing only clears the flag.
        ConfirmDeleteDialog(
            itemName = title,
            onConfirm = { onDelete(); confirmDelete = false },
            onDismiss = { confirmDelete = false },
            detail = deleteDetail,
        )
    }
}

// Top bar of the note page: the back button, the heading, and the open, menu,
// markdown and done controls, followed by a divider.
@Composable
private fun NotePageBar(
    state: NotePageState,
    title: String,
    eyebrow: String,
    onBack: (() -> Unit)?,
    openLabel: String?,
    onOpen: (() -> Unit)?,
    onDelete: (() -> Unit)?,
    unlinks: Boolean,
) {
    // onBack, onOpen and onDelete arrive already filtered by NotePageContent, so a null here means
    // the control is hidden.
    val colors = LocalCalendarColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            BarButton(Icons.AutoMirrored.Filled.ArrowBack, "Back", onBack)
        } else {
            // Without a back button, this spacer keeps the heading from touching the leading edge.
            Spacer(Modifier.size(16.dp))
        }
        // weight(1f) lets the heading take the remaining width and ellipsize, so the trailing
        // buttons stay on screen.
        NoteHeading(
            title = title,
            eyebrow = eyebrow,
            modifier = Modifier.weight(1f).padding(horizontal = 4.dp),
        )
        // Reading shows open and menu controls. Either editing mode swaps them for the markdown
        // toggle and Done.
        if (state.mode == NoteEditorMode.VIEW) {
            // The inline open button needs both a label and a callback.
            if (onOpen != null && openLabel != null) {
                BarButton(Icons.AutoMirrored.Filled.OpenInNew, openLabel, onOpen, tint = colors.accent)
            }
            // The menu appears only when it would have at least one entry. An opener therefore
            // shows both inline and in the menu.
            if ((onOpen != null && openLabel != null) || onDelete != null) {
                NoteMenu(openLabel, onOpen, onDelete, unlinks)
            }
        } else {
            val inMarkdown = state.mode == NoteEditorMode.MARKDOWN
            // Flips between rich and markdown editing. It is highlighted while markdown is shown,
            // and the label names the mode it will switch to.
            BarButton(
                icon = Icons.Filled.Code,
                description = if (inMarkdown) "Show Formatting" else "Show Markdown",
                onClick = remember(state, inMarkdown) {
                    { state.switchTo(if (inMarkdown) NoteEditorMode.EDIT else NoteEditorMode.MARKDOWN) }
                },
                selected = inMarkdown,
            )
            // Done returns to view mode. It always uses the selected styling to stand out as the
            // main action.
            BarButton(
                icon = Icons.Filled.Check,
                description = "Done",
                onClick = remember(state) { { state.switchTo(NoteEditorMode.VIEW) } },
                selected = true,
            )
        }
    }
    HorizontalDivider(color = colors.divider)
}

/**
 * Heading with a small uppercase eyebrow line above a single-line title.
 */
@Composable
private fun NoteHeading(title: String, eyebrow: String, modifier: Modifier) {
    val colors = LocalCalendarColors.current
    Column(modifier = modifier) {
        // The eyebrow is uppercased at draw time. Callers pass it in normal case.
        Text(
            text = eyebrow.uppercase(),
            color = colors.muted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current,
            letterSpacing = 1.2.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(
            text = title,
            color = colors.text,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalHeaderFontFamily.current,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Compact icon button used in the note bar, with an optional accent-tinted
 * background when the control represents an active state.
 */
@Composable
private fun BarButton(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
    tint: Color = LocalCalendarColors.current.text,
    selected: Boolean = false,
) {
    val colors = LocalCalendarColors.current
    // Clipping before the background rounds the highlight fill. Unselected buttons get no fill at
    // all.
    IconButton(
        onClick = onClick,
        modifier = if (selected) Modifier.clip(RoundedCornerShape(10.dp)).background(colors.accentBg) else Modifier,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = description,
            tint = if (selected) colors.accent else tint,
            modifier = Modifier.size(18.dp),
        )
    }
}

/**
 * The "…" overflow menu for a note, holding its open and delete actions.
 */
@Composable
private fun NoteMenu(
    openLabel: String?,
    onOpen: (() -> Unit)?,
    onDelete: (() -> Unit)?,
    unlinks: Boolean,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // The state object itself is passed to the menu items, so their click handlers can close the
    // menu.
    val openState = remember { mutableStateOf(false) }
    var open by openState
    Box(contentAlignment = Alignment.TopStart) {
        BarButton(
            icon = Icons.Filled.MoreVert,
            description = "More",
            onClick = { open = true },
        )
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            containerColor = colors.surface,
        ) {
            // noteMenuItems repeats the bar's check and only adds the open entry when both the
            // label and the callback are present.
            noteMenuItems(onOpen, openLabel, onDelete, colors, unlinks, bodyFont, openState)
        }
    }
}

/**
 * The thin strip that labels edit mode, noting when the source is edited as markdown.
 */
@Composable
private fun EditModeStrip(markdown: Boolean, modifier: Modifier) {
    val colors = LocalCalendarColors.current
    Text(
        if (markdown) "Edit Mode · Markdown" else "Edit Mode",
        modifier = modifier
            .fillMaxWidth()
            .height(NoteTypography.EditStripHeight)
            .background(colors.bg)
            .background(colors.accentBg)
            .wrapContentHeight(Alignment.CenterVertically),
        color = colors.accent,
        fontSize = 10.5.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = LocalBodyFontFamily.current,
        letterSpacing = 0.6.sp,
        textAlign = TextAlign.Center,
    )
}

/**
 * Shown wherever a note's body can't be edited from this screen.
 */
@Composable
private fun ReadOnlyNotice(text: String) {
    Text(
        text,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        color = LocalCalendarColors.current.muted,
        fontSize = 13.sp,
        fontFamily = LocalBodyFontFamily.current,
    )
}

// Draws the note body in view, rich-edit or raw markdown mode.
@Composable
private fun NoteText(state: NotePageState, readOnly: Boolean) {
    val palette = LocalCalendarColors.current
    val editor = state.editor
    val margin = Modifier.padding(horizontal = NoteTypography.SideMargin, vertical = NoteTypography.TopMargin)

    when (state.mode) {
        NoteEditorMode.VIEW -> {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = NoteTypography.SideMargin)
                    .padding(
                        top = NoteTypography.TopMargin - NoteTypography.BlockGap,
                        bottom = NoteTypography.TopMargin,
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A blank note invites editing only when it is editable. A read-only blank note
                // shows just the bottom spacer.
                if (editor.markdown.isBlank()) {
                    if (!readOnly) {
                        Text(
                            "Nothing here yet. Tap Edit to start writing.",
                            style = noteBodyStyle().copy(color = palette.muted),
                        )
                    }
                } else {
                    MarkdownView(content = editor.markdown)
                }
                // Leaves scroll room after the text, so the end of the note can be scrolled clear
                // of the Edit button floating at the bottom-right.
                Spacer(Modifier.height(72.dp))
            }
        }
        NoteEditorMode.EDIT -> {
            // Seed the rich editor whenever the page state changes.
            LaunchedEffect(state) { state.seedRichEditor() }
            // Restyle the rich editor's hyperlinks / inline code / list indent
            // per the active palette; re-runs on theme change.
            LaunchedEffect(palette) {
                // Also re-applied on each entry into EDIT, for the same reason as the seed above.
                // It edits the shared rich text state's config in place.
                editor.richTextState.config.apply {
                    linkColor = palette.accent
                    linkTextDecoration = TextDecoration.Underline
                    codeSpanColor = palette.accent
                    codeSpanBackgroundColor = palette.accentBg
                    listIndent = 12
                }
            }
            BasicRichTextEditor(
                state = editor.richTextState,
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .then(margin),
                textStyle = noteBodyStyle(),
                cursorBrush = SolidColor(palette.accent),
            )
        }
        NoteEditorMode.MARKDOWN -> {
            // Each keystroke goes through setRawMarkdown, which is the editor's way of updating
            // its markdown from raw text in this mode.
            BasicTextField(
                value = editor.markdown,
                onValueChange = { editor.setRawMarkdown(it) },
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                    .then(margin),
                textStyle = noteBodyStyle().copy(fontSize = 13.sp, fontFamily = FontFamily.Monospace),
                cursorBrush = SolidColor(palette.accent),
            )
        }
    }
}

@Composable
private fun EditButton(
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val colors = LocalCalendarColors.current
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(colors.accent)
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(
            imageVector = Icons.Filled.Edit,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.bg,
        )
        Text(
            text = "Edit",
            color = colors.bg,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}

@Composable
private fun PreviewPage(
    content: String,
    mode: NoteEditorMode,
    readOnly: Boolean = false,
) {
    // Previews have no app theme around them, so the light sand palette is provided here.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        // Previews host the bare content without NotePage, so there is no sheet, dialog or
        // autosave.
        PreviewPageBody(
            content = content,
            mode = mode,
            readOnly = readOnly,
        )
    }
}

@Preview
@Composable
private fun NotePage_Reading_Preview() {
    PreviewPage(
        content =
            "# Agenda\n\n" +
                "Talk through the release checklist before we commit to the cut-off.\n\n" +
                "## Before the day\n\n" +
                "- Book the room\n- Send the deck round",
        mode = NoteEditorMode.VIEW,
    )
}

@Preview
@Composable
private fun NotePage_Editing_Preview() {
    PreviewPage(
        content =
            "# Agenda\n\n" +
                "Talk through the release checklist before we commit to the cut-off.\n\n" +
                "## Before the day\n\n" +
                "- Book the room\n- Send the deck round",
        mode = NoteEditorMode.EDIT,
    )
}

@Preview
@Composable
private fun NotePage_Markdown_Preview() {
    PreviewPage(
        content =
            "# Agenda\n\n" +
                "Talk through the release checklist before we commit to the cut-off.\n\n" +
                "## Before the day\n\n" +
                "- Book the room\n- Send the deck round",
        mode = NoteEditorMode.MARKDOWN,
    )
}

@Preview
@Composable
private fun NotePage_ReadOnly_Preview() {
    PreviewPage(
        content = "Pasta, then **lemon tart**.",
        mode = NoteEditorMode.VIEW,
        readOnly = true,
    )
}

// Items of the note menu's dropdown: an optional "open" entry, then either an
// unlink entry or a delete entry, separated by a divider when both kinds show.
@Composable
private fun ColumnScope.noteMenuItems(
    onOpen: (() -> Unit)?,
    openLabel: String?,
    onDelete: (() -> Unit)?,
    colors: CalendarColors,
    unlinks: Boolean,
    bodyFont: FontFamily,
    open: MutableState<Boolean>
) {
    // The open entry needs both a label and a callback, matching the inline button's rule.
    if (onOpen != null && openLabel != null) {
        DropdownMenuItem(
            text = { noteMenuOpenText(openLabel, colors, bodyFont) },
            onClick = { onOpenClicked(onOpen, open) },
            leadingIcon = { noteMenuOpenIcon(colors) },
        )
    }
    if (onDelete != null) {
        // The divider is drawn whenever onOpen is set, whether or not an open entry was added
        // above it.
        if (onOpen != null) HorizontalDivider(color = colors.divider)
        // Unlinking is labelled as removal in plain colours. A real delete uses deleteAmber to
        // mark it as destructive.
        if (unlinks) {
            DropdownMenuItem(
                text = { Text("Remove From Event", color = colors.text, fontFamily = bodyFont) },
                onClick = { onRemoveClicked(onDelete, open) },
                leadingIcon = { Icon(Icons.Default.LinkOff, null, tint = colors.muted) },
            )
        } else {
            DropdownMenuItem(
                text = {
                    Text(
                        "Delete Note",
                        color = deleteAmber,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = bodyFont,
                    )
                },
                onClick = { onDeleteClicked(onDelete, open) },
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Default.Delete,
                        contentDescription = null,
                        tint = deleteAmber,
                        modifier = Modifier.size(20.dp),
                    )
                },
            )
        }
    }
}

// Lays out a note page with sample data for the previews.
@Composable
private fun PreviewPageBody(
    content: String,
    mode: NoteEditorMode,
    readOnly: Boolean,
) {
    // A no-op save, so autosave and leave in previews run without effect.
    val onPreviewSave = remember<(String) -> Unit> { { md -> /* no-op */ } }
    // initialMode lets each preview open straight in view, rich edit or markdown mode.
    val state = rememberNotePageState(
        initialContent = content,
        onSave = onPreviewSave,
        initialMode = mode,
    )
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(lightSandColors.bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // showBack, onDelete and notice keep their defaults, so previews show a back button and no
        // delete entry.
        NotePageContent(
            state = state,
            title = "Agenda",
            eyebrow = "Team Off-Site · Whole Series",
            onBack = { /* preview no-op */ },
            readOnly = readOnly,
            openLabel = "Open In…",
            onOpen = { /* preview no-op */ },
        )
    }
}

@Composable
private fun noteMenuOpenText(label: String, colors: CalendarColors, bodyFont: FontFamily) {
    Text(label, color = colors.text, fontFamily = bodyFont)
}

@Composable
private fun noteMenuOpenIcon(colors: CalendarColors) {
    Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null, tint = colors.muted)
}

// Each menu entry closes the menu before running its action.
private fun onOpenClicked(onOpen: () -> Unit, open: MutableState<Boolean>) {
    open.value = false
    onOpen()
}

private fun onRemoveClicked(onDelete: () -> Unit, open: MutableState<Boolean>) {
    open.value = false
    onDelete()
}

/**
 * When the note isn't only unlinked, onDelete here is the confirm setter from NotePageContent. The
 * menu closes, then the confirm dialog appears.
 */
private fun onDeleteClicked(onDelete: () -> Unit, open: MutableState<Boolean>) {
    open.value = false
    onDelete()
}
