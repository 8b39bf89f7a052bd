/*
 * Runs an encrypted restore with the typed password. Success hands control to the restart
 * callback, and either failure kind stores a message in restoreError and clears restoring.
 */
package com.ralrazo.ui.screens

import androidx.compose.runtime.MutableState

import com.ralrazo.backup.RestoreResult
import com.ralrazo.backup.platformBackupController

internal suspend fun restoreEncryptedBackup(
    onRestartRequested: () -> Unit,
    restorePassword: MutableState<String>,
    restoreError: MutableState<String?>,
    restoring: MutableState<Boolean>
) {
    when (val result = platformBackupController().restoreEncrypted(restorePassword.value.toCharArray())) {
        RestoreResult.Success -> onRestartRequested()
        RestoreResult.WrongPassword -> {
            restoreError.value = "Wrong password. Please try again."
            restoring.value = false
        }
        is RestoreResult.Failed -> {
            // The failure carries its own message, which is shown as it is.
            restoreError.value = result.reason
            restoring.value = false
        }
    }
}
