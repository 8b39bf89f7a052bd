package com.ralrazo.backup

/**
 * What the backup screens need from the platform.
 */
interface BackupController {
    /** The current backup mode. */
    fun currentMode(): BackupMode

    /** Switch to [mode], using [password] when one is given. */
    suspend fun applyMode(mode: BackupMode, password: CharArray?)

    /** Where a restore currently stands. */
    fun restorePhase(): RestorePhase

    /** Restore the encrypted backup with [password]. */
    suspend fun restoreEncrypted(password: CharArray): RestoreResult

    /** Drop a pending restore. */
    suspend fun dismissPendingRestore()

    /** The backup available to restore, or `null` when there is none. */
    suspend fun restorableBackup(): RestorableBackup?

    /** Delete the backup. */
    suspend fun deleteBackup()

    /**
     * What restoring the backup made at [backupMadeAtEpochMillis] would discard. `null` by default.
     */
    suspend fun lostByRestoring(backupMadeAtEpochMillis: Long): RestoreLoss? = null

    /** Whether permissions are still pending. */
    fun permissionsPending(): Boolean

    /** Clear the pending permissions. */
    fun clearPermissionsPending()

    /** Regenerate the backup. */
    suspend fun regenerate(): BackupRefreshResult?

    /** Whether this platform can write and open backup files. `false` by default. */
    val supportsBackupFile: Boolean get() = false

    /** Write the backup to [target], encrypted with [password]. Fails by default. */
    suspend fun exportBackupFile(target: String, password: CharArray): BackupFileExportResult =
        BackupFileExportResult.Failed("Backup files are not supported here")

    /** When the backup was last exported to a file, or `null`. */
    fun lastBackupFileExport(): Long? = null

    /** Whether [source] is a backup file this app can open. */
    suspend fun checkBackupFile(source: String): BackupFileCheck = BackupFileCheck.NotABackup

    /** Open the backup file [source] with [password]. Fails by default. */
    suspend fun openBackupFile(source: String, password: CharArray): BackupFileOpen =
        BackupFileOpen.Failed("Backup files are not supported here")

    /** Import the backup file that was opened. Fails by default. */
    suspend fun importOpenedBackupFile(): BackupFileImportResult =
        BackupFileImportResult.Failed("Nothing has been opened", false)

    /** Forget the opened backup file. */
    fun discardOpenedBackupFile() {}

    /** Whether a backup-file password is needed. `false` by default. */
    fun backupPasswordNeeded(): Boolean = false
}
