package com.ralrazo.background

/**
 * What the screen needs from the platform beneath it.
 */
interface BackgroundSyncPlatform {
    /** Runs a sync now and returns its record. */
    suspend fun syncNow(): BackgroundSyncRecord

    /** Whether battery optimisation is off for the app. */
    val batteryOptimisationOff: Boolean

    /** Whether notes are being shared. */
    suspend fun sharesNotes(): Boolean

    /** Whether invitations are being held. */
    suspend fun holdsInvites(): Boolean

    /**
     * Opens the system settings where battery optimisation is switched off for this app.
     */
    fun openBatteryOptimisationSettings()

    /**
     * The sync the last run ended with, or null if nothing has run yet.
     */
    val lastSync: BackgroundSyncRecord?

    /**
     * Called when the setting changes.
     */
    fun settingChanged()
}
