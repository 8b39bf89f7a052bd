package com.ralrazo.ui.shell

import androidx.compose.runtime.MutableState

/**
 * Exceptions from syncNow, including cancellation, still propagate after the flag is cleared.
 */
internal suspend fun runSyncNow(
    syncNow: suspend () -> Unit,
    syncing: MutableState<Boolean>,
) {
    try {
        syncNow()
    } finally {
        // Clear the syncing flag whether the sync succeeded or failed
        syncing.value = false
    }
}
