/*
 * Models the import flow as sealed steps: picking, password entry, confirmation, importing,
 * restored, or a problem, with each data step carrying its file details or result.
 */
package com.ralrazo.ui.screens.backupfile

import com.ralrazo.backup.BackupFileImportResult
import com.ralrazo.backup.BackupFileInfo
import com.ralrazo.backup.BackupFileOpen

/**
 * Where the import flow stands.
 */
sealed interface ImportStep {

    data object Picking : ImportStep

    data class Password(val source: String, val info: BackupFileInfo) : ImportStep

    data class Confirm(val ready: BackupFileOpen.Ready) : ImportStep

    data object Importing : ImportStep

    data class Restored(val result: BackupFileImportResult.Restored) : ImportStep

    /**
     * Only kind is required; detail, source and info default to null.
     */
    data class Problem(
        val kind: ProblemKind,
        val detail: String? = null,
        val source: String? = null,
        val info: BackupFileInfo? = null,
    ) : ImportStep
}
