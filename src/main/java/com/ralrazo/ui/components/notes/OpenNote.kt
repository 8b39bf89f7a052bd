package com.ralrazo.ui.components.notes

import androidx.compose.runtime.Composable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.applaunch.PickerSheetHeader
import com.ralrazo.applaunch.SheetActionButton
import com.ralrazo.notes.EventNotesStore
import com.ralrazo.notes.NoteApp
import com.ralrazo.notes.NoteApps
import com.ralrazo.notes.NotesEvent
import com.ralrazo.notes.rememberNoteApps
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.platform.notesFolderPickedInApp
import com.ralrazo.ui.platform.rememberFolderPickerLauncher
import com.ralrazo.ui.sheets.AppBottomSheet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * One way to open a note file: its label, the action that starts it, and the
 * sheets it shows.
 */
class OpenNote(
    val label: String,
    val start: () -> Unit,
    val sheets: @Composable () -> Unit,
)

/**
 * "Open In <App>" for the note at [path], plus the two sheets it can need:
 *
 *  - [KeepNotesInFolderSheet], shown when the note has no address yet, so there is nothing to open.
 *  - [OpenNotesWithSheet], shown when no app has been chosen yet, or when the chosen app failed
 *    to open the note.
 *
 * Returns null when there are no note apps to offer.
 */
@Composable
fun rememberOpenNote(store: EventNotesStore, event: NotesEvent, path: String): OpenNote? {
    // With no apps there is no action at all, and no sheet can be shown.
    val apps = rememberNoteApps() ?: return null
    // Keyed on apps, so a new apps instance reads its chosen app again. Otherwise the local choice
    // survives recomposition.
    var chosen by remember(apps) { mutableStateOf(apps.chosen()) }

    var step by remember { mutableStateOf<OpenStep?>(null) }

    // The app the note last failed to open in, named in the app sheet's intro.
    var couldNotOpen by remember { mutableStateOf<String?>(null) }

    /** Opens the note's address in [app]; if that fails, asks for another app and names the one that failed. */
    fun openIn(app: NoteApp) {
        val address = store.addressOf(event, path)
        // A missing address and a failed open are treated the same: both lead to the app sheet.
        val opened = address?.let { apps.open(it, app) } ?: false
        if (opened) {
            return
        }
        // Set before the step changes, so the sheet's intro names this app when it appears.
        couldNotOpen = app.name
        step = OpenStep.ChooseApp
    }

    /** Walk the steps in the order they are needed, so the action itself always does the
     *  obvious next thing: give the note a folder first, then an app, then open it. */
    fun next() {
        val app = chosen
        when {
            // The address is checked before the app, so a note with no address always gets the
            // folder sheet first, even when an app is already chosen.
            store.addressOf(event, path) == null -> step = OpenStep.PickFolder
            app == null -> step = OpenStep.ChooseApp
            else -> {
                // Clears any sheet before opening. openIn sets the step back to ChooseApp if the
                // open fails.
                step = null
                openIn(app)
            }
        }
    }

    // The action's label names the chosen app, if there is one.
    val action = chosen?.let { "Open In ${it.name}" } ?: "Open In…"

    // A fresh tap forgets the last failure, so the app sheet shows its first-open intro rather
    // than an old error.
    return OpenNote(label = action, start = {
        couldNotOpen = null
        next()
    }) {
        when (step) {
            null -> Unit
            OpenStep.PickFolder -> {
                // After a folder is picked, next() runs again and re-checks the address. If the
                // note still has none, the step stays PickFolder.
                KeepNotesInFolderSheet(store, onFolderReady = { next() }, onDismiss = { step = null })
            }
            OpenStep.ChooseApp -> {
                // couldNotOpen is cleared before openIn, so a new failure names only the app just
                // chosen.
                OpenNotesWithSheet(apps, selectedId = chosen?.id, couldNotOpen = couldNotOpen, onChoose = { app ->
                    apps.choose(app)
                    chosen = app
                    step = null
                    couldNotOpen = null
                    openIn(app)
                }, onCancel = { step = null })
            }
        }
    }
}

/** Which sheet an open currently shows, if any. */
private enum class OpenStep { PickFolder, ChooseApp }

/**
 * Shown from the open-note action when the note has no folder of its own yet.
 *
 * Where the folder is picked in the app, the sheet offers the picker itself; otherwise it
 * only points the user to Settings.
 */
@Composable
private fun KeepNotesInFolderSheet(store: EventNotesStore, onFolderReady: () -> Unit, onDismiss: () -> Unit) {
    // Moves the notes root to the picked folder, passing whether the current root has notes,
    // then carries on with the open.
    val picker = rememberFolderPickerLauncher { uri ->
        if (uri != null) {
            // currentRootHasNotes() is read before the switch, so it describes the old root, not
            // the picked folder.
            store.switchStorageRoot(uri, hasExistingNotes = store.currentRootHasNotes())
            // Only a picked folder carries on. Cancelling the picker gives a null uri and leaves
            // the sheet open.
            onFolderReady()
        }
    }
    AppBottomSheet(onDismiss = onDismiss) { KeepNotesInFolderContent(notesFolderPickedInApp, picker, onDismiss) }
}

/**
 * Body of [KeepNotesInFolderSheet]: explains why the note needs a folder, and offers to choose
 * one where the picker is in the app.
 */
@Composable
fun KeepNotesInFolderContent(
    pickedInApp: Boolean,
    onChooseFolder: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    // Points the user to where a folder can be chosen.
    val where = if (pickedInApp) "Pick a folder" else "Choose a folder with Settings, Choose Notes Folder"
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp)
            .padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PickerSheetHeader(heading = "Keep Notes In a", accent = "Folder")
        Text(
            "Your notes are inside Calendite, where other apps can't reach them. $where, such as a " +
                "notes app's vault, and Calendite keeps every note there as a Markdown file.",
            color = colors.muted,
            fontSize = 14.sp,
            fontFamily = LocalBodyFontFamily.current,
            lineHeight = 20.sp,
        )
        // The folder choice is offered only where the picker is in the app.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            if (pickedInApp) {
                // Both buttons have weight 1f, so they split the row equally.
                SheetActionButton(text = "Not Now", onClick = onDismiss, true, modifier = Modifier.weight(1f))
                SheetActionButton(text = "Choose Folder", onClick = onChooseFolder, true, primary = true, modifier = Modifier.weight(1f))
            } else {
                SheetActionButton(text = "Continue", onClick = onDismiss, true, primary = true, modifier = Modifier.weight(1f))
            }
        }
    }
}

/**
 * The sheet that asks which app opens notes: on a first open, and again after an app failed to
 * open a note.
 */
@Composable
fun OpenNotesWithSheet(
    apps: NoteApps,
    selectedId: String?,
    couldNotOpen: String?,
    onChoose: (NoteApp) -> Unit,
    onCancel: () -> Unit,
) {
    // Loaded off the main thread; null until the list arrives.
    var available by remember { mutableStateOf<List<NoteApp>?>(null) }
    // Reloads whenever apps changes. available is not reset to null on a reload, so the earlier
    // list stays shown until the new one arrives.
    LaunchedEffect(apps) { available = withContext(Dispatchers.Default) { apps.available() } }
    AppBottomSheet(onDismiss = onCancel) { OpenNotesWithContent(available, selectedId, couldNotOpen, onChoose, onCancel) }
}

/**
 * Body of [OpenNotesWithSheet]. [available] is null while the list is loading.
 *
 * [couldNotOpen] names the app that failed to open the note, if any, and turns the intro into
 * a request to choose another app.
 */
@Composable
fun OpenNotesWithContent(
    available: List<NoteApp>?,
    selectedId: String?,
    couldNotOpen: String?,
    onChoose: (NoteApp) -> Unit,
    onCancel: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp)
            .padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PickerSheetHeader(heading = "Open Notes", accent = "With")
        // Names the app that failed, when there is one.
        val intro = if (couldNotOpen != null) {
            "$couldNotOpen couldn't open the note. Choose another app."
        } else {
            "Apps on this device that open Markdown. Calendite remembers your choice, and you can " +
                "change it in Notes settings."
        }
        Text(intro, color = colors.muted, fontSize = 14.sp, fontFamily = bodyFont, lineHeight = 20.sp)

        // The minimum of 64dp leaves room for the spinner or the empty message. Beyond 360dp the
        // list scrolls inside the box.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp, max = 360.dp)
                .clip(RoundedCornerShape(10.dp))
                .border(1.5.dp, colors.border, RoundedCornerShape(10.dp))
                .background(colors.surface),
            contentAlignment = Alignment.Center,
        ) {
            // The null check must come first. It smart-casts available, so isEmpty() and
            // forEachIndexed can run in the branches after it.
            when {
                available == null -> CircularProgressIndicator(color = colors.accent, modifier = Modifier.padding(16.dp))
                available.isEmpty() -> Text(
                    "No app here opens Markdown. Install a Markdown editor, then try again.",
                    color = colors.muted, fontSize = 14.sp, fontFamily = bodyFont,
                    modifier = Modifier.padding(16.dp),
                )
                else -> Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                ) {
                    // A divider goes between rows only, never above the first one.
                    available.forEachIndexed { index, app ->
                        if (index > 0) HorizontalDivider(color = colors.divider)
                        // The selection is matched by id. If selectedId is not in the list, no row
                        // shows a check.
                        NoteAppRow(app, selected = app.id == selectedId, onClick = { onChoose(app) })
                    }
                }
            }
        }

        SheetActionButton(text = "Cancel", onClick = onCancel, true, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * One app in the list: its icon (or a file icon when it has none), its name, and a check when selected.
 */
@Composable
private fun NoteAppRow(app: NoteApp, selected: Boolean, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) colors.accentBg else Color.Transparent)
            // The app's own clickable from ui.adaptive, not foundation's.
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val icon = app.icon
        if (icon != null) {
            // No content description, because the name is read from the text beside the icon.
            Image(bitmap = icon, contentDescription = null, modifier = Modifier.size(40.dp).clip(RoundedCornerShape(9.dp)))
        } else {
            Box(
                modifier = Modifier.size(40.dp).clip(RoundedCornerShape(9.dp)).background(colors.accentBg),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.AutoMirrored.Outlined.InsertDriveFile, contentDescription = null, tint = colors.accent, modifier = Modifier.size(20.dp))
            }
        }
        // weight(1f) takes the remaining width, which pins the check to the end. A long name is
        // cut to one line with an ellipsis.
        Text(
            app.name,
            modifier = Modifier.weight(1f),
            color = colors.text,
            fontSize = 15.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            fontFamily = LocalBodyFontFamily.current,
            maxLines = 1,
            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
        )
        if (selected) Icon(Icons.Outlined.Check, contentDescription = "Selected", tint = colors.accent, modifier = Modifier.size(18.dp))
    }
}

/**
 * Both sides of [OpenNotesWithContent], side by side: still loading, and the re-choice after an app
 * failed to open a note.
 */
@Preview
@Composable
private fun OpenNotesWith_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        // Scaled down so both states fit one preview.
        Row(modifier = Modifier.graphicsLayer(scaleX = 0.5f, scaleY = 0.5f, transformOrigin = TransformOrigin(0f, 0f))) {
            // selectedId "md" below marks this row as selected.
            val obsidian = NoteApp(id = "md", name = "Obsidian", icon = null)
            val logseq = NoteApp(id = "md.1", name = "Logseq", icon = null)
            Column(modifier = Modifier.width(460.dp)) {
                OpenNotesWithContent(available = null, selectedId = null, couldNotOpen = null, onChoose = {}, onCancel = {})
                // The second copy shows a failed open with a list: Obsidian is named in the intro
                // and also checked in the list.
                OpenNotesWithContent(available = listOf(obsidian, logseq), selectedId = "md", couldNotOpen = "Obsidian", onChoose = {}, onCancel = {})
            }
        }
    }
}

/** Both states of [KeepNotesInFolderContent]: where the folder is picked in the app, and where it
 *  is chosen in Settings. */
@Preview
@Composable
private fun KeepNotesInFolder_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        Row(modifier = Modifier.graphicsLayer(scaleX = 0.5f, scaleY = 0.5f, transformOrigin = TransformOrigin(0f, 0f))) {
            Column(modifier = Modifier.width(460.dp)) {
                KeepNotesInFolderContent(pickedInApp = true, onChooseFolder = {}, onDismiss = {})
                KeepNotesInFolderContent(pickedInApp = false, onChooseFolder = {}, onDismiss = {})
            }
        }
    }
}
