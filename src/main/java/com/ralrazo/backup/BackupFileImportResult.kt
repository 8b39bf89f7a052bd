package com.ralrazo.backup

/**
 * Outcome of restoring from a chosen file.
 */
sealed interface BackupFileImportResult {
    /**
     * Follow-up steps after a successful restore. Each flag is a separate Boolean, so several may
     * be true at once.
     */
    data class Restored(
        val counts: BackupFileCounts,
        /** A backup password still has to be set up after the restore. */
        val backupPasswordNeeded: Boolean,
        val chooseNotesFolder: Boolean,
        /** Sharing was active when the restore was made. */
        val wasSharing: Boolean,
        /** The restore brought calendar accounts back. */
        val hadCalendarAccounts: Boolean,
    ) : BackupFileImportResult

    data class Failed(
        val reason: String,
        /** The restore failed because the phone was out of storage. */
        val outOfSpace: Boolean,
    ) : BackupFileImportResult
}
