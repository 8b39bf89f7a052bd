/*
 * Looks up a restorable backup and offers a restore confirmation carrying its creation time and
 * what restoring would lose.
 */
package com.ralrazo.ui.screens

import androidx.compose.runtime.MutableState
import com.ralrazo.backup.BackupController

private suspend fun restoreBackup(
    controller: BackupController,
    confirmRestore: MutableState<PendingRestore?>,
    restorable: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    val found = controller.restorableBackup()
    // With no backup found this writes null, clearing any earlier pending restore.
    confirmRestore.value = found?.let {
        PendingRestore(it.createdAtEpochMillis, controller.lostByRestoring(it.createdAtEpochMillis))
    }
    // A found backup leaves restorable as it was.
    if (found == null) restorable.value = false
    busy.value = false
}
