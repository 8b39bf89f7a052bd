package com.ralrazo.backup

/**
 * The single choice behind the backup options: whether the automatic backup writes at all, and if it writes,
 * whether its contents are encrypted.
 */
enum class BackupMode {
    /** No automatic backup. */
    NoBackup,

    /** The backup files are encrypted. */
    Encrypted,

    /** The backup files are written unencrypted. */
    Standard;

    /** The value as persisted. */
    fun toStorage(): String = name

    /**
     * Matching uses the exact, case-sensitive name, so renaming a constant makes values stored
     * under the old name read back as NoBackup.
     */
    companion object {
        /** Reads [value] back, defaulting to [NoBackup] for a missing or unknown value rather than failing. */
        fun fromStorage(value: String?): BackupMode =
            entries.firstOrNull { it.name == value } ?: NoBackup
    }

    /** Display label for this choice. */
    val label: String get() = when (this) {
        NoBackup -> "No Backup"
        Encrypted -> "Encrypted Backup"
        Standard -> "Standard Backup"
    }
}
