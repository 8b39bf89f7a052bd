/*
 * Deletes the stored backup, then resets screen state: restore unavailable, password cleared,
 * status message shown, busy ended.
 */
package com.ralrazo.ui.screens

import androidx.compose.runtime.MutableState
import com.ralrazo.backup.BackupController

private suspend fun deleteBackup(
    controller: BackupController,
    restorable: MutableState<Boolean>,
    restorePassword: MutableState<String>,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    controller.deleteBackup()
    restorable.value = false
    restorePassword.value = ""
    status.value = "Backup deleted."
    // Busy is only cleared if the suspend delete call returns without throwing.
    busy.value = false
}
