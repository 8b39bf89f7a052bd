package com.ralrazo.sharing.snapshot

import com.ralrazo.sharing.SharingLog
import com.ralrazo.sharing.relay.RelayChannelException
import com.ralrazo.sharing.relay.RelayClient
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.layeredencryption.CryptoProvider
import org.layeredencryption.envelope.EpochKeys

/**
 * Leaves and opens the snapshots of one calendar at the relay. Each generation is sealed with the
 * calendar's [keys] in its own slot of the calendar's snapshot box; the slot `latest` says which
 * generation is newest and how many entries of each lane it holds.
 */
internal class SnapshotTransfer(
    private val client: RelayClient,
    private val provider: CryptoProvider,
    private val keys: EpochKeys,
    calendarId: String,
) {
    @Serializable
    private data class Latest(val generation: Int, val lanes: Map<String, Int>, val records: Int)

    private val json = Json { ignoreUnknownKeys = true }
    private val box = "snapshot-$calendarId"

    /**
     * Leaves [plaintext] as the generation after [current] (the first when null), with the lane
     * counts [baseline] it holds. Returns the new generation, or null when the relay did not take it.
     */
    suspend fun leave(plaintext: ByteArray, baseline: Map<String, Int>, current: Int?, records: Int): Int? {
        val generation = (current ?: 0) + 1
        val associated = slot(generation).encodeToByteArray()
        return try {
            client.put(box, slot(generation), keys.seal(provider, plaintext, associated))
            val latest = json.encodeToString(Latest.serializer(), Latest(generation, baseline, records))
            client.put(box, LATEST, keys.seal(provider, latest.encodeToByteArray(), LATEST.encodeToByteArray()))
            // The generation before is no longer needed once the new one is in place.
            if (current != null) {
                try {
                    client.delete(box, slot(current))
                } catch (e: RelayChannelException) {
                    SharingLog.w("Snapshot: generation $current could not be removed", e)
                }
            }
            SharingLog.d("Snapshot: left generation $generation ($records record(s))", "out")
            generation
        } catch (e: RelayChannelException) {
            SharingLog.w("Snapshot: could not leave generation $generation", e)
            null
        }
    }

    /** The newest generation left, or null when there is none that opens. */
    suspend fun latest(): Int? = runCatching {
        val sealed = client.get(box, LATEST) ?: return null
        val text = keys.open(provider, sealed, LATEST.encodeToByteArray()).decodeToString()
        json.decodeFromString(Latest.serializer(), text).generation
    }.onFailure { SharingLog.w("Snapshot: the latest generation could not be read", it) }.getOrNull()

    /** The bytes of [generation], or null when it is not there or does not open with the keys. */
    suspend fun open(generation: Int): ByteArray? = runCatching {
        val sealed = client.get(box, slot(generation)) ?: return null
        keys.open(provider, sealed, slot(generation).encodeToByteArray())
    }.onFailure { SharingLog.w("Snapshot: generation $generation could not be opened", it) }.getOrNull()

    private fun slot(generation: Int) = "generation-$generation"

    private companion object {
        const val LATEST = "latest"
    }
}
