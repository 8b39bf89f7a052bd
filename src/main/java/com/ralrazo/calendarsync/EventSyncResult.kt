/*
 * Models a push-back's outcome as success with counts, a NeedsReauth marker, or a failure carrying
 * its reason.
 */
package com.ralrazo.calendarsync

/**
 * Outcome of a push-back.
 */
sealed interface EventSyncResult {
    /**
     * When a caller omits sent, it defaults to zero.
     */
    data class Ok(
        val written: Int,
        val calendars: Int,
        val sent: Int = 0,
    ) : EventSyncResult

    data object NeedsReauth : EventSyncResult

    data class Failed(
        val reason: String,
    ) : EventSyncResult
}
