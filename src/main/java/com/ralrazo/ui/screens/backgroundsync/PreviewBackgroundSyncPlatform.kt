package com.ralrazo.ui.screens.backgroundsync

import com.ralrazo.background.BackgroundSyncPlatform
import com.ralrazo.background.BackgroundSyncRecord

/** A fixed answer for previews. */
internal class PreviewBackgroundSyncPlatform : BackgroundSyncPlatform {
    override suspend fun sharesNotes() = false

    override suspend fun holdsInvites() = true

    override val lastSync = BackgroundSyncRecord(0L, 3)

    override val batteryOptimisationOff = false

    override fun openBatteryOptimisationSettings() {
        // Nothing to open in a preview.
    }

    override fun settingChanged() {
        // Nothing to do in a preview.
    }

    /**
     * The fixed record comes back unchanged, so a sync in a preview never alters what the screen
     * shows.
     */
    override suspend fun syncNow(): BackgroundSyncRecord = lastSync
}
