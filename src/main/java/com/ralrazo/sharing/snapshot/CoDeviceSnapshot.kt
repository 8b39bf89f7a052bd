package com.ralrazo.sharing.snapshot

import com.ralrazo.sharing.sync.models.SharedAlert
import com.ralrazo.sharing.sync.models.SharedTagDefaults
import com.ralrazo.sharing.sync.models.StateCheckpoint
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Everything a new device of the same account adopts: the sync [checkpoint] and the side state
 * the lanes do not carry (tags, slugs, the category→date catalogue, the region and the event
 * defaults).
 */
@Serializable
data class CoDeviceSnapshot(
    val checkpoint: StateCheckpoint,
    val tags: List<SnapshotTag> = emptyList(),
    val slugs: List<SnapshotSlug> = emptyList(),
    val categoryDates: Map<String, Map<String, List<String>>> = emptyMap(),
    val region: String? = null,
    val eventDefaults: SnapshotEventDefaults? = null,
)

@Serializable
data class SnapshotTag(
    val id: String,
    val name: String,
    val lightHex: String,
    val darkHex: String,
    val defaults: SharedTagDefaults = SharedTagDefaults(),
)

@Serializable
data class SnapshotSlug(
    val slug: String,
    val colourHex: String,
    val lastOccurrence: String? = null,
    val renameHistory: List<String> = emptyList(),
)

/**
 * The owner's event defaults. [alerts] is the full catalogue; a snapshot without it gives only
 * the countdown alert's [countdownEnabled] and [countdownLeadMinutes].
 */
@Serializable
data class SnapshotEventDefaults(
    val countdownEnabled: Boolean,
    val countdownLeadMinutes: Int,
    val alerts: List<SnapshotDefaultAlert>? = null,
)

/** One default alert and the name of the scope it applies on. */
@Serializable
data class SnapshotDefaultAlert(val scope: String, val alert: SharedAlert)

/** A snapshot this device opened: its [generation] and the bytes it held. */
class KeptSnapshot(val generation: Int, val plaintext: ByteArray)

/** The byte form of a [CoDeviceSnapshot]: UTF-8 JSON. */
object CoDeviceSnapshotCodec {
    private val json = Json { ignoreUnknownKeys = true }

    fun encode(snapshot: CoDeviceSnapshot): ByteArray =
        json.encodeToString(CoDeviceSnapshot.serializer(), snapshot).encodeToByteArray()

    fun decode(bytes: ByteArray): CoDeviceSnapshot =
        json.decodeFromString(CoDeviceSnapshot.serializer(), bytes.decodeToString())
}
