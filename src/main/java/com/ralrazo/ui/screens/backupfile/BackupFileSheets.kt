/*
 * Sheets for saving the calendar to a password-protected backup file and for restoring from one.
 * Export keeps its fields in remembered state, checks the two passwords on the spot, and launches
 * saveBackupFile on the composition's coroutine scope. Import is a small state machine held in one
 * ImportStep value. Picking hands off to importBackupFile, openFile moves Password on to Confirm
 * or Problem, and Confirm runs the import, ending in Restored or Problem. Each step draws inside
 * the same bottom sheet, and leaving through the sheet's dismiss or Close asks the controller to
 * discard the opened file first.
 */
package com.ralrazo.ui.screens.backupfile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.backup.BackupController
import com.ralrazo.backup.BackupFileExportResult
import com.ralrazo.backup.BackupFileImportResult
import com.ralrazo.backup.BackupFileOpen
import com.ralrazo.ui.screens.setup_wizard.components.PrimaryButton
import com.ralrazo.ui.screens.setup_wizard.components.SecondaryButton
import com.ralrazo.ui.sheets.AppBottomSheet
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.launch
import java.io.File

/**
 * The colour for the error and password messages in both sheets.
 */
private val ERROR_RED = Color(0xFFB3261E)

/**
 * Sheet that writes everything to one password-protected backup file. The file goes where the
 * address field says (the user's home folder, under a dated name, to begin with); a saved file
 * goes to [onSaved], a failed one shows its reason.
 */
@Composable
fun ExportBackupFileSheet(
    controller: BackupController,
    onDismiss: () -> Unit,
    onSaved: (BackupFileExportResult.Saved) -> Unit,
) {
    val c = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val scope = rememberCoroutineScope()
    // Computed once per sheet: a path in the folder given by the user.home system property, named
    // by BackupFileText.suggestedFileName. After that the field holds whatever the user types.
    val target = remember { mutableStateOf(File(System.getProperty("user.home"), BackupFileText.suggestedFileName()).path) }
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val exportError = remember { mutableStateOf<String?>(null) }
    // True while a save runs. It disables Save File, so a second tap cannot start a second save.
    val saving = remember { mutableStateOf(false) }
    AppBottomSheet(onDismiss = onDismiss, title = "Save A Backup File") {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 20.dp)) {
            FileField("Save as", target)
            FileField("Password", password, secret = true)
            FileField("Confirm password", confirm, secret = true)
            exportError.value?.let { Text(it, color = ERROR_RED, fontSize = 12.sp, fontFamily = inter) }
            PrimaryButton("Save File", c, inter, enabled = !saving.value) {
                // The checks run in order, so an empty password wins over a mismatch. An empty
                // password with an empty confirmation gives the first message. "a" against "b"
                // gives the second. Matching, non-empty passwords clear the error.
                exportError.value = when {
                    password.value.isEmpty() -> "Choose a password for the file."
                    password.value != confirm.value -> "The passwords do not match."
                    else -> null
                }
                if (exportError.value == null) {
                    // Set before the launch, so the button is already disabled on the next frame.
                    // saveBackupFile is handed this flag and the error holder so it can report
                    // back through them.
                    saving.value = true
                    scope.launch { saveBackupFile(controller, target.value, onSaved, password, exportError, saving) }
                }
            }
            SecondaryButton("Cancel", c, inter, onDismiss)
        }
    }
}

/** The card shown once a backup file is saved: its size and what it holds. */
@Composable
fun BackupFileSavedCard(result: BackupFileExportResult.Saved) {
    val c = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(c.accentBg)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Text("Backup File Saved", color = c.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter)
        // One muted line joins the formatted file size, the event and note counts, and the tag
        // count, in that order.
        Text(
            "${BackupFileText.size(result.sizeBytes)} · ${BackupFileText.eventsAndNotes(result.counts)}, " +
                BackupFileText.plural(result.counts.tags, "tag"),
            color = c.muted, fontSize = 12.sp, fontFamily = inter,
        )
    }
}

/**
 * Restoring from a backup file: choose the file, check it, unlock it with its password, confirm
 * replacing the calendar, then import. [onImported] runs once the calendar is restored and the
 * user carries on; [onClose] closes the flow at any step. From settings, [onExportBeforeReplacing]
 * saves the present calendar first, and [disabled] holds the flow while that sheet is open.
 */
@Composable
fun BackupFileImportFlow(
    controller: BackupController,
    entry: BackupFileEntry,
    onClose: () -> Unit,
    onImported: () -> Unit,
    onExportBeforeReplacing: () -> Unit = {},
    disabled: Boolean = false,
    onOpenAppSettings: () -> Unit = {},
) {
    val c = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val scope = rememberCoroutineScope()
    // The flow's single source of truth. Each branch of the when below draws one step, and moving
    // on means writing a new ImportStep here.
    val step = remember { mutableStateOf<ImportStep>(ImportStep.Picking) }
    val address = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val passwordError = remember { mutableStateOf<String?>(null) }
    // Both the sheet's dismiss and the Close button go through this, so the controller discards
    // the opened file before the caller hides the flow.
    val close = {
        controller.discardOpenedBackupFile()
        onClose()
    }
    // The remember calls above run before this return, so the step, address and password survive
    // while the flow is hidden. It reappears on the same step.
    if (disabled) return
    AppBottomSheet(onDismiss = close) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 20.dp)) {
            when (val s = step.value) {
                ImportStep.Picking -> {
                    ComposableSingletons.getRestoreFromFileTitle()()
                    FileField("Backup file", address)
                    // The button stays disabled until the address holds more than whitespace. The
                    // trimmed address is handed to importBackupFile together with the step,
                    // password and error states.
                    PrimaryButton("Check File", c, inter, enabled = address.value.isNotBlank()) {
                        scope.launch { importBackupFile(controller, address.value.trim(), step, password, passwordError) }
                    }
                }
                is ImportStep.Password -> {
                    ComposableSingletons.getRestoreFromFileTitle()()
                    // The file's own display name is used when it has one; otherwise the last
                    // segment of the chosen path. The file's creation time and size follow.
                    Body("${s.info.displayName ?: File(s.source).name} · ${BackupFileText.dateTime(s.info.createdAtEpochMillis)} · ${BackupFileText.size(s.info.sizeBytes)}")
                    FileField("Password", password, secret = true)
                    passwordError.value?.let { Text(it, color = ERROR_RED, fontSize = 12.sp, fontFamily = inter) }
                    // Unlock stays off until something is typed. A wrong password leaves the flow
                    // on this step and shows a message instead of moving on.
                    PrimaryButton("Unlock", c, inter, enabled = password.value.isNotEmpty()) {
                        scope.launch { openFile(controller, s, password, passwordError, step) }
                    }
                }
                is ImportStep.Confirm -> {
                    ComposableSingletons.getRestoreFromFileTitle()()
                    Body("The file holds ${BackupFileText.eventsAndNotes(s.ready.inFile)}.")
                    // When there is no count for the present calendar, only the file's contents
                    // are described.
                    s.ready.onPhone?.let { Body("Your calendar now holds ${BackupFileText.eventsAndNotes(it)}; restoring replaces it.") }
                    // Saving a copy first is offered only when the flow was entered from settings.
                    if (entry == BackupFileEntry.Settings) SecondaryButton("Save A Backup File First", c, inter, onExportBeforeReplacing)
                    PrimaryButton("Replace My Calendar", c, inter) {
                        // Switching to Importing before the launch removes the Replace button at
                        // once, so the import cannot be started twice, and shows the progress bar
                        // while it runs.
                        step.value = ImportStep.Importing
                        scope.launch {
                            // A failed import becomes a Problem step carrying the controller's
                            // reason. outOfSpace picks the space message, whose text leaves that
                            // reason out.
                            step.value = when (val result = controller.importOpenedBackupFile()) {
                                is BackupFileImportResult.Restored -> ImportStep.Restored(result)
                                is BackupFileImportResult.Failed -> ImportStep.Problem(
                                    if (result.outOfSpace) ProblemKind.OutOfSpace else ProblemKind.CouldNotFinish,
                                    result.reason,
                                )
                            }
                        }
                    }
                }
                ImportStep.Importing -> {
                    ComposableSingletons.getRestoringTitle()()
                    ComposableSingletons.getImportProgress()()
                }
                is ImportStep.Restored -> {
                    ComposableSingletons.getRestoredTitle()()
                    Body("Restored ${BackupFileText.eventsAndNotes(s.result.counts)}.")
                    // Shown only when the result says the backup password has to be set again.
                    if (s.result.backupPasswordNeeded) Body("Set your backup password again in Backup & Restore.")
                    // Done reports the import to the caller first, then closes the flow.
                    PrimaryButton("Done", c, inter) {
                        onImported()
                        onClose()
                    }
                }
                is ImportStep.Problem -> {
                    GateTitle("Restore From A File")
                    Body(problemText(s))
                    // Only a file from a newer version offers the update button, which calls
                    // onOpenAppSettings.
                    if (s.kind == ProblemKind.NewerVersion) SecondaryButton("Update The App", c, inter, onOpenAppSettings)
                }
            }
            // There is no Close button while the import runs or once it has finished; on the last
            // step, Done takes its place.
            if (step.value != ImportStep.Importing && step.value !is ImportStep.Restored) SecondaryButton("Close", c, inter, close)
        }
    }
}

// Unlocks the checked file and moves to the step its answer calls for.
private suspend fun openFile(
    controller: BackupController,
    at: ImportStep.Password,
    password: MutableState<String>,
    passwordError: MutableState<String?>,
    step: MutableState<ImportStep>,
) {
    // The typed password is passed to the controller as a char array. Ready moves to Confirm, and
    // WrongPassword only sets the message. Every other answer becomes a Problem step that keeps
    // the source path. Each of those also keeps the file info except NotABackup.
    when (val opened = controller.openBackupFile(at.source, password.value.toCharArray())) {
        is BackupFileOpen.Ready -> step.value = ImportStep.Confirm(opened)
        BackupFileOpen.WrongPassword -> passwordError.value = "That password does not open this file."
        BackupFileOpen.NotABackup -> step.value = ImportStep.Problem(ProblemKind.NotABackup, source = at.source)
        is BackupFileOpen.NewerVersion -> step.value = ImportStep.Problem(ProblemKind.NewerVersion, opened.appVersion, at.source, at.info)
        BackupFileOpen.SharingActive -> step.value = ImportStep.Problem(ProblemKind.SharingActive, source = at.source, info = at.info)
        is BackupFileOpen.Failed -> step.value = ImportStep.Problem(
            if (opened.outOfSpace) ProblemKind.OutOfSpace else ProblemKind.CouldNotFinish, opened.reason, at.source, at.info,
        )
    }
}

/** What a problem step says. */
internal fun problemText(problem: ImportStep.Problem): String = when (problem.kind) {
    ProblemKind.NotABackup -> "This file is not a backup file."
    // A known app version is shown in parentheses. A detail of "X" gives "…newer version of the
    // app (X). Update the app to open it."; with no detail, the parentheses are left out.
    ProblemKind.NewerVersion ->
        "This file was made by a newer version of the app" + (problem.detail?.let { " ($it)" } ?: "") + ". Update the app to open it."
    ProblemKind.SharingActive -> "Stop sharing your calendar before replacing it from a file."
    // The reason, if there is one, follows after a single space.
    ProblemKind.CouldNotFinish -> "The restore could not finish." + (problem.detail?.let { " $it" } ?: "")
    ProblemKind.OutOfSpace -> "There is not enough space to restore this file."
}

/** A sheet's title, with an optional [accent] part in the accent colour. */
@Composable
internal fun GateTitle(title: String, accent: String? = null) {
    val c = LocalCalendarColors.current
    Text(
        buildAnnotatedString {
            // The accent part follows the title with no separator added, so any space between them
            // has to be in one of the two strings.
            append(title)
            if (accent != null) withStyle(SpanStyle(color = c.accent)) { append(accent) }
        },
        color = c.text, fontSize = 24.sp, fontWeight = FontWeight.Bold, fontFamily = LocalHeaderFontFamily.current,
        modifier = Modifier.padding(bottom = 12.dp),
    )
}

/** The bar shown while the file is imported. */
@Composable
internal fun ImportProgress() {
    // No progress value is given, so the bar animates without showing how far the import has got.
    LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 16.dp), color = LocalCalendarColors.current.accent)
}

/**
 * Muted body text for the import steps. Its bottom padding spaces consecutive lines from each
 * other.
 */
@Composable
private fun Body(text: String) {
    Text(
        text, color = LocalCalendarColors.current.muted, fontSize = 13.sp, lineHeight = 19.sp,
        fontFamily = LocalBodyFontFamily.current, modifier = Modifier.padding(bottom = 10.dp),
    )
}

/**
 * A single-line text field bound straight to the caller's state. With secret set, the field masks
 * what is shown without changing the stored value.
 */
@Composable
private fun FileField(label: String, value: MutableState<String>, secret: Boolean = false) {
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
    )
}
