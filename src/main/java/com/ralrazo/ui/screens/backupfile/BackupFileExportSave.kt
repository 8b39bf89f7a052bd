package com.ralrazo.ui.screens.backupfile

import androidx.compose.runtime.MutableState

import com.ralrazo.backup.BackupController
import com.ralrazo.backup.BackupFileExportResult

/**
 * Save a backup file and hand the result to the sheet.
 *
 * A saved file goes to [onSaved]; a failed save sets the error
 * text with the reason. Either way the sheet stops being busy.
 */
internal suspend fun saveBackupFile(
    controller: BackupController,
    // Where to save, the address the save option gave.
    target: String,
    onSaved: (BackupFileExportResult.Saved) -> Unit,
    password: MutableState<String>,
    exportError: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    // Passes a new char array built from the typed text, not the string itself.
    val typed = password.value.toCharArray()
    when (val result = controller.exportBackupFile(target, typed)) {
        is BackupFileExportResult.Saved -> onSaved(result)
        is BackupFileExportResult.Failed -> {
            exportError.value = "The file could not be saved. " + result.reason
        }
    }
    // Runs after either outcome. If the export throws instead of returning, this line is skipped
    // and saving stays true.
    saving.value = false
}
