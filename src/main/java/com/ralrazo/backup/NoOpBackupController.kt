package com.ralrazo.backup

/**
 * Backup controller with no backup feature: every method is inert —
 * `currentMode()` is [BackupMode.NoBackup], `applyMode` does nothing, and
 * `restoreEncrypted` reports failure.
 */
object NoOpBackupController : BackupController {
    override fun currentMode(): BackupMode = BackupMode.NoBackup
    override suspend fun applyMode(mode: BackupMode, password: CharArray?) = Unit
    override fun restorePhase(): RestorePhase = RestorePhase.None
    /**
     * Fails whatever password is given, so a restore never succeeds here.
     */
    override suspend fun restoreEncrypted(password: CharArray): RestoreResult =
        RestoreResult.Failed("Backup is not supported on this platform")
    override suspend fun dismissPendingRestore() = Unit
    /**
     * Null means there is no backup to offer for restore.
     */
    override suspend fun restorableBackup(): RestorableBackup? = null
    override suspend fun deleteBackup() = Unit
    override fun permissionsPending(): Boolean = false
    override fun clearPermissionsPending() = Unit
    /**
     * NothingEnrolled fits because backup can never be turned on here.
     */
    override suspend fun regenerate(): BackupRefreshResult = BackupRefreshResult.NothingEnrolled
    // The backup-file and restore-loss members keep the interface's defaults.
}
