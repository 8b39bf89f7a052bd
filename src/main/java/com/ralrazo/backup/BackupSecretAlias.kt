package com.ralrazo.backup

/** Stable identifiers for the backup secrets. */
object BackupSecretAlias {
    /** Alias of the data master key. */
    const val DATA_MASTER_KEY = "calendite/v1/data-master-key"
}
