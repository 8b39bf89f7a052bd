/*
 * Decides the next wizard move after loading what needs background sync: an empty list runs the
 * continuation callback right away, otherwise the current step switches to the background sync
 * step so the list can be shown.
 */
package com.ralrazo.ui.screens

import androidx.compose.runtime.MutableState

import com.ralrazo.CalendarState
import com.ralrazo.background.BackgroundSyncPlatform
import com.ralrazo.background.SyncedThing
import com.ralrazo.ui.screens.backgroundsync.syncedThings
import com.ralrazo.ui.screens.setup_wizard.components.BACKGROUND_SYNC_STEP

internal suspend fun loadSyncedThingsAndContinue(
    backgroundSync: BackgroundSyncPlatform?,
    state: CalendarState,
    afterBackgroundSync: () -> Unit,
    syncedThings: MutableState<List<SyncedThing>>,
    currentStep: MutableState<Int>
) {
    // A null platform gives an empty list, so that step is skipped.
    syncedThings.value = backgroundSync?.syncedThings(state.calendarAccounts.accounts, state.osCalendarSyncEnabled).orEmpty()
    if (syncedThings.value.isEmpty()) {
        afterBackgroundSync()
    } else {
        // Show the background sync step.
        currentStep.value = BACKGROUND_SYNC_STEP
    }
}
