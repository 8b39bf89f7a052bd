package com.ralrazo.ui.screens

import com.ralrazo.backup.platformBackupController

/**
 * Dismiss any pending restore. A failed dismiss is not surfaced to the user,
 * so an error is swallowed.
 */
internal suspend fun dismissPendingRestoreQuietly() {
    // runCatching wraps the controller lookup too, so any error thrown there is swallowed as well.
    runCatching { platformBackupController().dismissPendingRestore() }
}
