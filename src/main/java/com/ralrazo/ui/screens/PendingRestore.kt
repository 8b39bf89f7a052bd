package com.ralrazo.ui.screens

import com.ralrazo.backup.RestoreLoss

/**
 * A backup awaiting confirmation before it is restored.
 *
 * [loss] describes what restoring it would lose, or is null when nothing is lost.
 */
internal data class PendingRestore(
    /** When the backup was made. */
    val backupMadeAtEpochMillis: Long,
    val loss: RestoreLoss?,
)
