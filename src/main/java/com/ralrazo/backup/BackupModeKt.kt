@file:JvmName("BackupModeKt")

package com.ralrazo.backup

/**
 * The key under which [BackupMode] persists.
 */
const val BACKUP_MODE_PREF_KEY = "backup_mode"

/**
 * The mode the backup settings screen opens on: [BackupMode.Encrypted] while setup is unfinished or when the
 * mode in force cannot be read, otherwise the mode in force.
 */
fun backupModeToOffer(setupCompleted: Boolean, modeInForce: () -> BackupMode): BackupMode =
    if (setupCompleted) runCatching(modeInForce).getOrDefault(BackupMode.Encrypted) else BackupMode.Encrypted
