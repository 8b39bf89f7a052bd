package com.ralrazo.ui.screens.backupfile

import androidx.compose.runtime.MutableState

import com.ralrazo.backup.BackupController
import com.ralrazo.backup.BackupFileCheck

/**
 * Check a backup file the user picked and move off "Choose".
 *
 * A good file moves on to the password step; a file from a newer
 * version or one that is not a backup moves to the matching problem.
 * Either way the password and its error are cleared.
 */
internal suspend fun importBackupFile(
    controller: BackupController,
    address: String,
    step: MutableState<ImportStep>,
    password: MutableState<String>,
    passwordError: MutableState<String?>,
) {
    // The when has no else branch, so every kind of check result must map to a step here.
    step.value = when (val check = controller.checkBackupFile(address)) {
        is BackupFileCheck.Ok -> ImportStep.Password(address, check.info)
        is BackupFileCheck.NewerVersion ->
            ImportStep.Problem(ProblemKind.NewerVersion, check.appVersion)
        // NotABackup is a single object, so it is matched by value rather than by type.
        BackupFileCheck.NotABackup -> ImportStep.Problem(ProblemKind.NotABackup)
    }
    // Cleared on every outcome, so a password typed for an earlier file never carries over.
    password.value = ""
    passwordError.value = null
}
