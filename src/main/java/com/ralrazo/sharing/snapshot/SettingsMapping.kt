package com.ralrazo.sharing.snapshot

import com.ralrazo.sharing.sync.SyncState
import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedValue
import kotlinx.serialization.json.Json

/** The app's settings a co-device shares: the Default Alerts, in record `settings:app`. */
object SettingsMapping {
    private const val RECORD = "settings:app"
    private val json = Json { ignoreUnknownKeys = true }

    fun fields(defaults: SnapshotEventDefaults): Map<SharedField, SharedValue> = mapOf(
        SharedField.RELATION to SharedValue.Text("settings"),
        SharedField.BODY to SharedValue.Text(json.encodeToString(SnapshotEventDefaults.serializer(), defaults)),
    )

    /** The Default Alerts the lanes hold, or null when there are none that can be read. */
    fun appDefaults(state: SyncState): SnapshotEventDefaults? =
        state.record(RECORD)?.text(SharedField.BODY)
            ?.let { runCatching { json.decodeFromString(SnapshotEventDefaults.serializer(), it) }.getOrNull() }
}
