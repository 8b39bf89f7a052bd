package com.ralrazo.calendarsync

import kotlinx.serialization.Serializable

@Serializable
data class CalendarAccount(
    val id: String,
    val provider: CalendarProvider,
    val emailAddress: String,
    val displayName: String = emailAddress,
    val enabled: Boolean = true,
    val direction: SyncDirection = SyncDirection.OneWay,
    val grantedScope: SyncScope = SyncScope.Read,
    val canCreateCalendars: Boolean = false,
    val writeCalendarId: String? = null,
    val addNewEventsByDefault: Boolean = true,
    val serverUrl: String? = null,
    val lastSyncedAtEpochMillis: Long? = null,
    val needsReauth: Boolean = false
) {
    /**
     * True when two-way sync is chosen but only read scope was granted, so write access must still
     * be requested.
     */
    val needsWriteConsent: Boolean
        get() = direction == SyncDirection.BothWays && grantedScope == SyncScope.Read

    /**
     * Events go out only when two-way sync also holds read-write scope.
     */
    val exportsEvents: Boolean
        get() = direction == SyncDirection.BothWays && grantedScope == SyncScope.ReadWrite
}
