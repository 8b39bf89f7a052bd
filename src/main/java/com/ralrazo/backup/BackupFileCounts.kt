package com.ralrazo.backup

/** Numbers of events, notes and tags in a backup file. */
data class BackupFileCounts(val events: Int, val notes: Int, val tags: Int)
