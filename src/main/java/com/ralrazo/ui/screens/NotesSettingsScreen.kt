package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.notes.EventNotesStore
import com.ralrazo.securestorage.AppDataFolder
import com.ralrazo.ui.components.MoreScreenGutter
import com.ralrazo.ui.components.MoreScreenHeader
import com.ralrazo.ui.components.SettingsListRow
import com.ralrazo.ui.components.SettingsListSection
import com.ralrazo.ui.platform.rememberFolderPickerLauncher

/**
 * Tab.NotesSettings: where notes and files are kept. Notes live in the app's own folder
 * ("App private") until a folder such as a notes app's vault is chosen; from a vault they can go
 * back to the app's folder, the notes already kept being copied over.
 */
@Composable
fun NotesSettingsScreen(store: EventNotesStore, onBack: () -> Unit) {
    val appFolder = remember { AppDataFolder.folder("notes") }
    var root by remember { mutableStateOf(store.root) }
    val inApp = root.canonicalFile == appFolder.canonicalFile
    val chooseFolder = rememberFolderPickerLauncher { uri ->
        store.switchStorageRoot(uri, hasExistingNotes = store.currentRootHasNotes())
        root = store.root
    }
    NotesSettingsContent(
        backendLabel = if (inApp) "App private" else "Vault",
        onBack = onBack,
        folder = if (inApp) null else root.path,
        onUseAppPrivate = if (inApp) null else {
            {
                store.switchStorageRoot(appFolder.path, hasExistingNotes = store.currentRootHasNotes())
                root = store.root
            }
        },
        onChooseFolder = chooseFolder,
    )
}

/**
 * The Notes & Files page: [backendLabel] names where notes are kept, [folder] the vault folder
 * when there is one. [onUseAppPrivate] (shown only when given) moves notes back into the app;
 * [onChooseFolder] (shown only when given) picks a folder.
 */
@Composable
fun NotesSettingsContent(
    backendLabel: String,
    onBack: () -> Unit,
    folder: String? = null,
    onUseAppPrivate: (() -> Unit)? = null,
    onChooseFolder: (() -> Unit)? = null,
) {
    val c = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = MoreScreenGutter),
    ) {
        MoreScreenHeader("Notes & Files", onBack, titleSize = 30.sp)
        Spacer(Modifier.height(20.dp))
        SettingsListSection {
            SettingsListRow("Storage", inter, backendLabel, chevron = false)
            if (folder != null) SettingsListRow("Folder", inter, folder, chevron = false)
            if (onChooseFolder != null) SettingsListRow("Choose Notes Folder", inter, "Keep notes as Markdown files in a folder", onClick = onChooseFolder)
            if (onUseAppPrivate != null) SettingsListRow("Use App Private", inter, "Keep notes inside Calendite", onClick = onUseAppPrivate)
        }
        Text(
            "Each event keeps its notes in a folder named after it, one Markdown file a note.",
            color = c.muted, fontSize = 12.sp, lineHeight = 18.sp, fontFamily = inter,
            modifier = Modifier.padding(top = 10.dp),
        )
    }
}
