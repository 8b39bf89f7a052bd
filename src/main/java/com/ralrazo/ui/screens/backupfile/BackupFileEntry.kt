package com.ralrazo.ui.screens.backupfile

/** Where the backup file screen was opened from. */
enum class BackupFileEntry {
    Settings,

    /**
     * Opened during setup rather than from settings.
     */
    Setup,
}
