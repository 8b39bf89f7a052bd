package com.ralrazo.backup

/** The header information of a chosen backup file. */
data class BackupFileInfo(
    val createdAtEpochMillis: Long,
    val appVersion: String,
    val sizeBytes: Long,
    /** Null when no display name is known. */
    val displayName: String?,
)
