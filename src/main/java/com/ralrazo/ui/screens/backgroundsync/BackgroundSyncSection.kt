/*
 * Compose UI for the background-sync settings section. It reads the platform from a composition
 * local and renders nothing when that is absent or when nothing syncs. rememberSyncedThings loads
 * the synced list asynchronously. The section keeps the chosen setting, sheet visibility and a
 * syncing flag in remembered state, and its card either runs a manual sync or opens the sheet. A
 * sheet choice is saved to the repository and then reported to the platform, and the last-sync
 * lines are recomputed on each composition from the platform's record and the current local time.
 */
package com.ralrazo.ui.screens.backgroundsync

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.ui.tooling.preview.Preview

import com.ralrazo.LightSandColors
import com.ralrazo.LocalCalendarColors
import com.ralrazo.background.BackgroundSyncPlatform
import com.ralrazo.background.BackgroundSyncRecord
import com.ralrazo.background.BackgroundSyncSetting
import com.ralrazo.background.LocalBackgroundSyncPlatform
import com.ralrazo.background.SyncedThing
import com.ralrazo.background.lastSyncDetail
import com.ralrazo.background.lastSyncedLabel
import com.ralrazo.background.whatSyncs
import com.ralrazo.calendarsync.CalendarAccount
import com.ralrazo.data.EventRepository
import com.ralrazo.data.InMemoryEventRepository

import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock

/**
 * What the background-sync card describes as syncing, built from the calendar accounts plus what
 * the platform can carry. Empty when there's no platform or nothing to sync — the section then
 * isn't shown.
 */
@Composable
fun rememberSyncedThings(
    accounts: List<CalendarAccount>,
    phoneCalendarImported: Boolean,
): List<SyncedThing> {
    val platform = LocalBackgroundSyncPlatform.current ?: return emptyList()
    // The keys restart the producer when the platform, the accounts or the import flag change.
    // Because the initial value is empty, callers see an empty list until the coroutine finishes.
    return produceState(initialValue = emptyList<SyncedThing>(), platform, accounts, phoneCalendarImported) {
        value = platform.syncedThings(accounts, phoneCalendarImported)
    }.value
}

/**
 * Asks the receiver for sharesNotes and then holdsInvites, in argument order, and hands both to
 * whatSyncs along with the accounts and the import flag.
 */
suspend fun BackgroundSyncPlatform.syncedThings(
    accounts: List<CalendarAccount>,
    phoneCalendarImported: Boolean,
): List<SyncedThing> = whatSyncs(
    accounts,
    phoneCalendarImported,
    sharesNotes(),
    holdsInvites(),
)

/**
 * Background sync settings: the card with the current setting, the last sync and a manual
 * "Sync now", plus the sheet for picking another setting.
 */
@Composable
fun BackgroundSyncSection(
    repository: EventRepository,
    accounts: List<CalendarAccount>,
    phoneCalendarImported: Boolean,
) {
    // No background-sync platform: nothing to show.
    val platform = LocalBackgroundSyncPlatform.current ?: return
    // Nothing syncs: the section isn't shown either.
    val syncedThings = rememberSyncedThings(accounts, phoneCalendarImported)
    // Since rememberSyncedThings starts empty, the section also stays hidden on the first
    // composition until the list arrives.
    if (syncedThings.isEmpty()) return
    // Seeded from the repository only once, because remember has no key. The sheet callback
    // therefore updates both this state and the repository.
    var setting by remember { mutableStateOf(repository.backgroundSyncSetting) }
    var sheetShown by remember { mutableStateOf(false) }
    var syncingNow by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    val batteryOptimised = platform.batteryOptimisationOff
    // The detail line is judged against the setting's scheduled result for the platform's current
    // battery flag.
    val lastSync = lastSyncLines(platform.lastSync, setting.scheduled(platform.batteryOptimisationOff))

    BackgroundSyncCard(
        setting,
        batteryOptimised,
        lastSync,
        syncingNow,
        { sheetShown = true },
        {
            // The coroutine is tied to this composition's scope, so leaving the screen cancels a
            // running sync.
            scope.launch {
                syncingNow = true
                try {
                    platform.syncNow()
                } finally {
                    // The finally block clears the flag even when syncNow throws or is cancelled,
                    // so the card never stays stuck in the syncing state.
                    syncingNow = false
                }
            }
        },
        platform::openBatteryOptimisationSettings,
    )

    Spacer(Modifier.height(26.dp))

    if (sheetShown) {
        BackgroundSyncSheet(
            setting,
            platform.batteryOptimisationOff,
            platform::openBatteryOptimisationSettings,
            { chosen ->
                setting = chosen
                // The setting is saved before settingChanged is called, so the platform sees the
                // new value.
                repository.backgroundSyncSetting = chosen
                // Let the platform react to the newly saved setting.
                platform.settingChanged()
                sheetShown = false
            },
            { sheetShown = false },
        )
    }
}

/** The last-sync lines, worked out from the record and the current local time. */
private fun lastSyncLines(record: BackgroundSyncRecord?, scheduled: BackgroundSyncSetting): LastSyncLines {
    val zone = TimeZone.currentSystemDefault()
    // Converted to local wall-clock time, so that, for example, 14:05 becomes 14 * 60 + 5 = 845
    // minutes since midnight for lastSyncDetail.
    val now = Clock.System.now().toLocalDateTime(zone)
    return LastSyncLines(
        lastSyncedLabel(record, zone),
        lastSyncDetail(record, scheduled, now.hour * 60 + now.minute),
    )
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun BackgroundSyncSection_Preview() {
    // The preview platform keeps LocalBackgroundSyncPlatform non-null. Without it, the section
    // would return before drawing anything.
    CompositionLocalProvider(
        LocalCalendarColors provides LightSandColors,
        LocalBackgroundSyncPlatform provides PreviewBackgroundSyncPlatform(),
    ) {
        BackgroundSyncSection(
            repository = InMemoryEventRepository(),
            accounts = emptyList(),
            phoneCalendarImported = true,
        )
    }
}
