package com.ralrazo.sharing.sync

import com.ralrazo.sharing.storage.sealed.KeyValueStorage
import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedValue
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * One write in a lane: [fields] set on [recordId] (a null value clears that field), or the record
 * withdrawn when [deleted]. [counter] orders writes across lanes (a Lamport clock); the lane's
 * device breaks ties. [hidden], [audience], [othersSeeTiming] and [busyFor] say how the write is
 * delivered; [sealedFor] names the members it was sealed to under a calendar keyring.
 */
@Serializable
data class LaneEntry(
    val recordId: String,
    val counter: Long,
    val fields: Map<SharedField, SharedValue?> = emptyMap(),
    val deleted: Boolean = false,
    val hidden: Boolean = false,
    val audience: Set<String>? = null,
    val othersSeeTiming: Boolean = true,
    val busyFor: Set<String>? = null,
    val sealedFor: Set<String>? = null,
)

/**
 * The lanes of one shared calendar as this device keeps them: its own lane ([ownLane], the only
 * one it writes) and a copy of every other device's, each an append-only list of [LaneEntry].
 */
interface LaneStore {
    val ownLane: String

    /** Every lane held, by lane id, entries in the order they were written. */
    fun lanes(): Map<String, List<LaneEntry>>

    /** Adds [entries] to the end of [lane]. */
    fun append(lane: String, entries: List<LaneEntry>)
}

/** A [LaneStore] kept in [storage], one value per lane of [calendarId]. */
class KeyValueLaneStore(
    private val storage: KeyValueStorage,
    private val calendarId: String,
    override val ownLane: String,
) : LaneStore {
    private val json = Json { ignoreUnknownKeys = true }
    private val entryList = ListSerializer(LaneEntry.serializer())
    private val prefix get() = "lane:$calendarId:"

    override fun lanes(): Map<String, List<LaneEntry>> = synchronized(this) {
        storage.keys().filter { it.startsWith(prefix) }.associate { key ->
            key.removePrefix(prefix) to read(key)
        }
    }

    override fun append(lane: String, entries: List<LaneEntry>) = synchronized(this) {
        if (entries.isEmpty()) return
        val key = prefix + lane
        storage.putString(key, json.encodeToString(entryList, read(key) + entries))
    }

    /** Forgets every lane of this calendar. */
    fun clear() = synchronized(this) {
        storage.keys().filter { it.startsWith(prefix) }.forEach { storage.putString(it, null) }
    }

    private fun read(key: String): List<LaneEntry> =
        storage.getString(key)?.let { runCatching { json.decodeFromString(entryList, it) }.getOrNull() } ?: emptyList()
}
