package com.ralrazo.backup

/**
 * The result of checking a backup file before it is unlocked.
 */
sealed interface BackupFileCheck {
    /** A backup this app can open. */
    data class Ok(val info: BackupFileInfo) : BackupFileCheck

    /** A backup made by the app version [appVersion], newer than this one. */
    data class NewerVersion(val appVersion: String?) : BackupFileCheck

    /** Not a backup this app can open. */
    data object NotABackup : BackupFileCheck
}
