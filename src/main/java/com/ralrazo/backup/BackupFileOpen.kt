package com.ralrazo.backup

/** Result of opening a chosen backup file. */
sealed interface BackupFileOpen {
    /**
     * [onPhone] may be null while [inFile] never is, so any comparison of the two must allow for a
     * missing phone count.
     */
    data class Ready(
        val info: BackupFileInfo,
        /** What the file holds. */
        val inFile: BackupFileCounts,
        /** What the phone holds now; null when that count could not be taken. */
        val onPhone: BackupFileCounts?,
    ) : BackupFileOpen

    data object WrongPassword : BackupFileOpen

    /** The file is not a backup. */
    data object NotABackup : BackupFileOpen

    /** Written by a newer app; [appVersion] is null when it is unknown. */
    data class NewerVersion(val appVersion: String?) : BackupFileOpen

    /** Sharing is active, so the restore cannot go ahead. */
    data object SharingActive : BackupFileOpen

    /** The file could not be read or stored. [outOfSpace] marks a failure caused by lack of storage. */
    data class Failed(val reason: String, val outOfSpace: Boolean = false) : BackupFileOpen
}
