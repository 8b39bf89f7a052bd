/*
 * Export outcome: either saved, with its size and item counts, or failed, with a reason.
 */
package com.ralrazo.backup

sealed interface BackupFileExportResult {
    data class Saved(val sizeBytes: Long, val counts: BackupFileCounts) : BackupFileExportResult

    data class Failed(val reason: String) : BackupFileExportResult
}
