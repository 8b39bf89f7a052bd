package com.ralrazo.background

/**
 * The sync the last run ended with: when it finished and how many changes it brought.
 */
data class BackgroundSyncRecord(
    val atEpochMillis: Long,
    val changes: Int,
) {
    fun encode(): String = "$atEpochMillis|$changes"

    companion object {
        fun decode(stored: String?): BackgroundSyncRecord? {
            if (stored == null) return null
            val parts = stored.split('|')
            // An unreadable time gives null, and an unreadable count becomes 0, so "5000|x"
            // decodes to 5000 with 0 changes.
            val at = parts.getOrNull(0)?.toLongOrNull() ?: return null
            return BackgroundSyncRecord(at, parts.getOrNull(1)?.toIntOrNull() ?: 0)
        }
    }
}
