/*
 * Settings screen for choosing how the calendar is backed up, restoring an encrypted backup that
 * is still on the device, and exporting or importing a single backup file. All screen state lives
 * in remembered MutableState holders inside BackupSettingsScreen. The top-level helpers save,
 * backupNow and restoreNow are handed those holders and change them from coroutines launched in
 * the screen's scope. Each button handler checks the shared busy flag before it starts controller
 * work. Restoring takes two steps: the Restore button looks the backup up and opens a confirmation
 * dialog, and only confirming it calls restoreNow.
 */
package com.ralrazo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalAutofillManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.CalendarState
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.Tab
import com.ralrazo.backup.BackupController
import com.ralrazo.backup.BackupFileExportResult
import com.ralrazo.backup.BackupMode
import com.ralrazo.backup.BackupRefreshResult
import com.ralrazo.backup.RestoreResult
import com.ralrazo.backup.platformBackupController
import com.ralrazo.ui.components.FormField
import com.ralrazo.ui.components.HelpScreenTopic
import com.ralrazo.ui.components.MoreScreenHeader
import com.ralrazo.ui.components.RestoreConfirmDialog
import com.ralrazo.ui.components.SettingsListRow
import com.ralrazo.ui.components.SettingsListSection
import com.ralrazo.ui.screens.backupfile.BackupFileEntry
import com.ralrazo.ui.screens.backupfile.BackupFileImportFlow
import com.ralrazo.ui.screens.backupfile.BackupFileSavedCard
import com.ralrazo.ui.screens.backupfile.BackupFileText
import com.ralrazo.ui.screens.backupfile.ExportBackupFileSheet
import com.ralrazo.ui.screens.setup_wizard.components.PrimaryButton
import com.ralrazo.ui.screens.setup_wizard.components.SecondaryButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Fixed color for restore error text, used instead of a theme color from CalendarColors.
 */
private val RESTORE_ERROR_RED = Color(0xFFB3261E)

/**
 * onRestored runs after a successful encrypted restore or a backup file import; the default does
 * nothing.
 */
@Composable
fun BackupSettingsScreen(state: CalendarState, onRestored: () -> Unit = {}) {
    val c = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val headerFont = LocalHeaderFontFamily.current
    // remember keeps one controller instance across recompositions, so every callback below talks
    // to the same object.
    val controller = remember { platformBackupController() }
    val scope = rememberCoroutineScope()
    // Nullable: committed after an encrypted save so autofill can store the new password.
    val autofillManager = LocalAutofillManager.current

    // Seeded once from the repository; after that it holds the user's unsaved choice until Save
    // Changes applies it.
    val mode = remember { mutableStateOf(state.repository.backupMode) }
    // Both password fields are cleared after every save that passes validation, whether applyMode
    // succeeds or fails.
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    // error and status are mutually exclusive messages; each action clears both before it starts.
    val error = remember { mutableStateOf<String?>(null) }
    val status = remember { mutableStateOf<String?>(null) }
    // Shared by restore lookup, restore, delete, save and back-up-now, so these never overlap from
    // this screen.
    val busy = remember { mutableStateOf(false) }

    // Starts false, so the restore section stays hidden until the LaunchedEffect below finds a
    // backup.
    val canRestore = remember { mutableStateOf(false) }
    val restorePassword = remember { mutableStateOf("") }
    val restoreError = remember { mutableStateOf<String?>(null) }
    // Set when a restore is waiting for the user's confirmation in the dialog below.
    val pendingRestore = remember { mutableStateOf<PendingRestore?>(null) }
    // Read once on entry and refreshed only after a successful save.
    val backupPasswordNeeded = remember { mutableStateOf(controller.backupPasswordNeeded()) }

    val exportingBackupFile = remember { mutableStateOf(false) }
    val importingBackupFile = remember { mutableStateOf(false) }
    // Holds the last export made during this visit, so the saved card appears only after an export
    // here.
    val backupFileExportResult = remember { mutableStateOf<BackupFileExportResult.Saved?>(null) }
    // Holds controller.lastBackupFileExport() despite its name; it is re-read after each export
    // and feeds the Export row's detail text.
    val lastImportedBackupFileAt = remember { mutableStateOf(controller.lastBackupFileExport()) }

    // Runs once when the screen enters composition; any exception from restorableBackup counts as
    // no backup rather than crashing the screen.
    LaunchedEffect(Unit) { canRestore.value = runCatching { controller.restorableBackup() != null }.getOrDefault(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        HelpScreenTopic("screen.backup")
        // Back navigation just switches state.currentTab to the More tab.
        MoreScreenHeader("Backup & Restore", { state.currentTab = Tab.More }, titleSize = 34.sp)
        Spacer(Modifier.height(12.dp))

        // Prompts for the password again while the controller reports that the current backup has
        // none.
        if (backupPasswordNeeded.value) {
            BackupPasswordNeededNotice(c, inter)
            Spacer(Modifier.height(16.dp))
        }

        // Only shown when a restorable backup was found, either on entry or at the last Restore
        // tap.
        if (canRestore.value) {
            RestoreFromBackupSection(
                c,
                inter,
                password = restorePassword.value,
                error = restoreError.value,
                busy = busy.value,
                onPasswordChange = {
                    restorePassword.value = it
                    restoreError.value = null
                },
                onRestore = {
                    if (!busy.value && restorePassword.value.isNotBlank()) {
                        // Set before launching so a second tap or keyboard submit cannot start a
                        // parallel lookup.
                        busy.value = true
                        restoreError.value = null
                        scope.launch {
                            // Looks the backup up again at tap time; if it is gone or the lookup
                            // throws, the section is hidden instead of opening the dialog.
                            val backup = runCatching { controller.restorableBackup() }.getOrNull()
                            if (backup == null) {
                                canRestore.value = false
                            } else {
                                // Setting pendingRestore opens the confirmation dialog, which
                                // shows the backup's time and what lostByRestoring reports. The
                                // password is not checked yet; restoreNow does that.
                                pendingRestore.value = PendingRestore(backup.createdAtEpochMillis, controller.lostByRestoring(backup.createdAtEpochMillis))
                            }
                            // Cleared here because the dialog is now waiting on the user;
                            // restoreNow sets busy again if they confirm.
                            busy.value = false
                        }
                    }
                },
                onDelete = {
                    if (!busy.value) {
                        busy.value = true
                        scope.launch {
                            controller.deleteBackup()
                            // After deleting, the section is hidden and the typed password is
                            // dropped, so a later backup starts from an empty field.
                            canRestore.value = false
                            restorePassword.value = ""
                            status.value = "Backup deleted."
                            busy.value = false
                        }
                    }
                },
            )
            Spacer(Modifier.height(20.dp))
        }

        // The chooser only edits local state; nothing is applied to the controller until Save
        // Changes.
        BackupModeChooser(
            c,
            inter,
            selectedMode = mode.value,
            onSelectMode = {
                mode.value = it
                error.value = null
                status.value = null
            },
            password = password.value,
            confirmPassword = confirm.value,
            onPasswordChange = {
                password.value = it
                error.value = null
            },
            onConfirmChange = {
                confirm.value = it
                error.value = null
            },
            errorText = error.value,
        )

        status.value?.let {
            Text(it, color = c.accent, fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = inter, modifier = Modifier.padding(top = 12.dp))
        }

        // save validates synchronously and returns early on bad input, so busy is only set once an
        // actual apply starts.
        PrimaryButton(if (busy.value) "Saving…" else "Save Changes", c, inter, onClick = {
            if (!busy.value) save(scope, mode, password, error, confirm, status, busy, controller, autofillManager, backupPasswordNeeded)
        })

        // Follows the unsaved selection in mode, so the button hides as soon as No Backup is
        // picked, even before saving.
        if (mode.value != BackupMode.NoBackup) {
            SecondaryButton("Back Up Now", c, inter, onClick = {
                if (!busy.value) backupNow(scope, error, status, busy, controller)
            })
        }

        // The whole backup file section is left out on platforms whose controller does not support
        // backup files.
        if (controller.supportsBackupFile) {
            BackupFileSection(
                c,
                inter,
                lastExport = lastImportedBackupFileAt.value,
                savedResult = backupFileExportResult.value,
                onExport = { exportingBackupFile.value = true },
                onImport = { importingBackupFile.value = true },
            )
        }

        Spacer(Modifier.height(24.dp))
    }

    // Placed outside the scrolling Column so the dialog overlays the screen; clearing
    // pendingRestore first closes it before the restore starts.
    pendingRestore.value?.let { pending ->
        RestoreConfirmDialog(
            backupMadeAtEpochMillis = pending.backupMadeAtEpochMillis,
            loss = pending.loss,
            onRestore = {
                pendingRestore.value = null
                restoreNow(scope, busy, controller, onRestored, restorePassword, restoreError)
            },
            onDismiss = { pendingRestore.value = null },
        )
    }

    // The export sheet stays open until it is dismissed or reports a saved result, which also
    // refreshes the last-export time from the controller.
    if (exportingBackupFile.value) {
        ExportBackupFileSheet(
            controller,
            onDismiss = { exportingBackupFile.value = false },
            onSaved = { result ->
                backupFileExportResult.value = result
                lastImportedBackupFileAt.value = controller.lastBackupFileExport()
                exportingBackupFile.value = false
            },
        )
    }
    // The import flow can open the export sheet for a copy before replacing data; while that sheet
    // is open the import flow is passed disabled = true.
    if (importingBackupFile.value) {
        BackupFileImportFlow(
            controller,
            BackupFileEntry.Settings,
            onClose = { importingBackupFile.value = false },
            onImported = onRestored,
            onExportBeforeReplacing = { exportingBackupFile.value = true },
            disabled = exportingBackupFile.value,
            onOpenAppSettings = { state.currentTab = Tab.AppUpdate },
        )
    }
}

/**
 * Stateless section; all actions go back to the screen through onExport and onImport.
 */
@Composable
private fun BackupFileSection(
    c: com.ralrazo.CalendarColors,
    inter: androidx.compose.ui.text.font.FontFamily,
    lastExport: Long?,
    savedResult: BackupFileExportResult.Saved?,
    onExport: () -> Unit,
    onImport: () -> Unit,
) {
    Text("Backup File", color = c.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter,
        modifier = Modifier.padding(top = 24.dp))
    Text(
        "One file with everything, for moving to another install or keeping somewhere safe.",
        color = c.muted, fontSize = 12.sp, lineHeight = 18.sp, fontFamily = inter,
        modifier = Modifier.padding(top = 4.dp, bottom = 10.dp),
    )
    SettingsListSection {
        SettingsListRow(
            label = "Export Backup File",
            inter = inter,
            detail = lastExport?.let { BackupFileText.lastSaved(it) } ?: "Save a password-protected copy",
            onClick = onExport,
        )
        SettingsListRow(
            label = "Import Backup File",
            inter = inter,
            detail = "Replace this phone's calendar",
            onClick = onImport,
        )
    }
    // The saved card appears only when an export finished during this visit.
    if (savedResult != null) {
        Spacer(Modifier.height(10.dp))
        BackupFileSavedCard(savedResult)
    }
}

/**
 * Static notice explaining why the encrypted backup needs its password entered again after coming
 * from a backup file.
 */
@Composable
private fun BackupPasswordNeededNotice(c: com.ralrazo.CalendarColors, inter: androidx.compose.ui.text.font.FontFamily) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(c.accentBg)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Set Your Backup Password Again", color = c.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter)
        Text(
            "Your calendar came from a backup file, so the encrypted backup needs its password again before Android can back it up. Enter it below and Save Changes.",
            color = c.muted, fontSize = 12.sp, lineHeight = 18.sp, fontFamily = inter,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/**
 * Stateless; the password field's keyboard submit calls the same onRestore as the button, so both
 * go through the busy and blank-password checks.
 */
@Composable
private fun RestoreFromBackupSection(
    c: com.ralrazo.CalendarColors,
    inter: androidx.compose.ui.text.font.FontFamily,
    password: String,
    error: String?,
    busy: Boolean,
    onPasswordChange: (String) -> Unit,
    onRestore: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        Text("Restore from backup", color = c.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter)
        Text(
            "This device has an encrypted backup that has not been restored. Enter its password to bring your calendar back.",
            color = c.muted,
            fontSize = 12.sp,
            lineHeight = 18.sp,
            fontFamily = inter,
            modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
        )
        FormField(
            label = "BACKUP PASSWORD",
            value = password,
            onValueChange = onPasswordChange,
            keyboardType = KeyboardType.Password,
            visualTransformation = PasswordVisualTransformation(),
            autofillContentType = ContentType.Password,
            onSubmit = onRestore,
        )
        error?.let {
            Text(it, color = RESTORE_ERROR_RED, fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = inter, modifier = Modifier.padding(top = 12.dp))
        }
        PrimaryButton(if (busy) "Restoring…" else "Restore Calendar", c, inter, onClick = onRestore)
        SecondaryButton("Delete this backup", c, inter, onClick = onDelete)
    }
}

/**
 * Checks happen before any coroutine starts: in Encrypted mode a blank password or a mismatch such
 * as "abc" vs "abd" sets an error, keeps the fields and leaves busy false.
 */
@OptIn(ExperimentalComposeUiApi::class)
private fun save(
    scope: CoroutineScope,
    mode: MutableState<BackupMode>,
    password: MutableState<String>,
    error: MutableState<String?>,
    confirm: MutableState<String>,
    status: MutableState<String?>,
    busy: MutableState<Boolean>,
    controller: BackupController,
    autofillManager: androidx.compose.ui.autofill.AutofillManager?,
    backupPasswordNeeded: MutableState<Boolean>,
) {
    // Only Encrypted mode needs a password; every other mode is applied with a null password.
    val encryptionRequired = mode.value == BackupMode.Encrypted
    if (encryptionRequired && password.value.isBlank()) {
        error.value = "Enter a backup password."
        return
    }
    if (encryptionRequired && password.value != confirm.value) {
        error.value = "Passwords do not match."
        return
    }
    error.value = null
    status.value = null
    busy.value = true
    scope.launch {
        runCatching {
            // The password is turned into a CharArray inside runCatching, so any failure here is
            // also reported through error.
            val pw = if (encryptionRequired) password.value.toCharArray() else null
            controller.applyMode(mode.value, pw)
        }.onSuccess {
            status.value = "Backup updated."
            // Re-read after applying so the "set your password again" notice disappears once a
            // password has been saved.
            backupPasswordNeeded.value = controller.backupPasswordNeeded()
            // Committed before the password fields are cleared below.
            if (encryptionRequired && autofillManager != null) {
                autofillManager.commit()
            }
        }.onFailure {
            // Shows the exception's message, or a generic text when the exception carries none.
            error.value = it.message ?: "Backup failed."
        }
        // Runs after both success and failure, so a failed save also requires typing the password
        // again.
        password.value = ""
        confirm.value = ""
        busy.value = false
    }
}

/**
 * Only Written counts as success; any other result, including null, maps to the same message, for
 * example null returns the "Nothing was backed up" text.
 */
fun backupNowFailure(result: BackupRefreshResult?): String? = when (result) {
    BackupRefreshResult.Written -> null
    else -> "Nothing was backed up. Choose a backup mode again to start backing up."
}

/**
 * Does not check the mode itself; the screen only shows its button when the selected mode is not
 * No Backup.
 */
private fun backupNow(
    scope: CoroutineScope,
    error: MutableState<String?>,
    status: MutableState<String?>,
    busy: MutableState<Boolean>,
    controller: BackupController,
) {
    error.value = null
    status.value = null
    busy.value = true
    scope.launch {
        // Exceptions from regenerate become error text; a normal result is then checked by
        // backupNowFailure.
        runCatching { controller.regenerate() }
            .onSuccess { result ->
                val failure = backupNowFailure(result)
                if (failure == null) status.value = "Backup refreshed." else error.value = failure
            }
            .onFailure { error.value = it.message ?: "Backup failed." }
        // Cleared after both outcomes so the buttons work again.
        busy.value = false
    }
}

/**
 * On Success busy stays true and onRestored takes over; the failure branches reset busy and keep
 * the typed password so the user can retry.
 */
private fun restoreNow(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    controller: BackupController,
    onRestored: () -> Unit,
    restorePassword: MutableState<String>,
    restoreError: MutableState<String?>,
) {
    busy.value = true
    scope.launch {
        // Sends the current restore password as a CharArray; the result decides between success, a
        // wrong-password message and the controller's own failure reason.
        when (val result = controller.restoreEncrypted(restorePassword.value.toCharArray())) {
            RestoreResult.Success -> onRestored()
            RestoreResult.WrongPassword -> {
                restoreError.value = "Wrong password. Please try again."
                busy.value = false
            }
            is RestoreResult.Failed -> {
                restoreError.value = result.reason
                busy.value = false
            }
        }
    }
}
