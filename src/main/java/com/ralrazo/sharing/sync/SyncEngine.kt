package com.ralrazo.sharing.sync

import com.ralrazo.models.EventSeries
import com.ralrazo.sharing.sync.models.LaneCheckpoint
import com.ralrazo.sharing.sync.models.SharedAlert
import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedValue
import com.ralrazo.sharing.sync.models.StateCheckpoint
import kotlinx.serialization.Serializable
import org.layeredencryption.envelope.EpochKeys

/** Who wrote a field last, and when in the lanes' order. */
@Serializable
data class FieldStamp(val counter: Long, val deviceId: String) : Comparable<FieldStamp> {
    override fun compareTo(other: FieldStamp): Int =
        compareValuesBy(this, other, FieldStamp::counter, FieldStamp::deviceId)
}

/**
 * One live record as the lanes merge it: each field holds the value of its latest write.
 * [author] is the device that first wrote it; [writers] every device that wrote to it.
 */
@Serializable
data class SharedRecord(
    val seriesId: String,
    val fields: Map<SharedField, SharedValue> = emptyMap(),
    val stamps: Map<SharedField, FieldStamp> = emptyMap(),
    val author: String? = null,
    val writers: Set<String> = emptySet(),
    val audience: Set<String>? = null,
    val othersSeeTiming: Boolean = true,
    val busyFor: Set<String>? = null,
    val sealedFor: Set<String>? = null,
) {
    operator fun get(field: SharedField): SharedValue? = fields[field]

    /** Whether the record is kept from its readers but for its timing. */
    val isHidden: Boolean get() = (fields[SharedField.HIDDEN] as? SharedValue.Flag)?.value == true

    fun text(field: SharedField): String? = (fields[field] as? SharedValue.Text)?.value

    /** The dates of [field] as ISO text, as they travel. */
    fun dates(field: SharedField): List<String>? = (fields[field] as? SharedValue.Dates)?.days?.map { it.toString() }

    fun alerts(field: SharedField): List<SharedAlert>? = (fields[field] as? SharedValue.Alerts)?.alerts

    fun stampOf(field: SharedField): FieldStamp? = stamps[field]

    fun hasWriteFrom(deviceId: String): Boolean = deviceId in writers
}

/** One record as a series flattens to it; a null value leaves that field unstated. */
class FlatRecord(val seriesId: String, fields: Map<SharedField, SharedValue?>) {
    @Suppress("UNCHECKED_CAST")
    val fields: Map<SharedField, SharedValue> = fields.filterValues { it != null } as Map<SharedField, SharedValue>
}

/** The merged view of every lane: the live records and the ids withdrawn. */
class SyncState internal constructor(
    private val records: Map<String, SharedRecord>,
    private val tombstones: Map<String, FieldStamp>,
) {
    fun record(id: String): SharedRecord? = records[id]

    fun records(): Collection<SharedRecord> = records.values

    /** Records whose id starts with [prefix], the way each mapping names its records. */
    fun recordsPrefixed(prefix: String): List<SharedRecord> = records.values.filter { it.seriesId.startsWith(prefix) }

    fun tombstonedIds(): Set<String> = tombstones.keys

    /** The event records: those that say no other [SharedField.RELATION]. */
    fun baseRecords(): List<SharedRecord> = records.values.filter { it[SharedField.RELATION] == null }

    fun completionRecords(): List<SharedRecord> = recordsPrefixed(CompletionMapping.PREFIX)

    fun declineRecords(): List<SharedRecord> = recordsPrefixed(DeclineMapping.PREFIX)

    fun tagRecords(): List<SharedRecord> = recordsPrefixed(TagMapping.PREFIX)

    /** The latest write to [id], as text that changes with every write; "-" when absent. */
    fun versionToken(id: String): String {
        val record = records[id] ?: return tombstones[id]?.let { "x${it.counter}.${it.deviceId.take(8)}" } ?: "-"
        val last = record.stamps.values.maxOrNull() ?: return "0"
        return "${last.counter}.${last.deviceId.take(8)}"
    }

    internal fun checkpointParts(): Pair<Map<String, List<String>>, List<String>> =
        records.values.groupBy({ it.text(SharedField.RELATION) ?: "event" }, { it.seriesId }) to tombstones.keys.sorted()

    internal val allRecords: Map<String, SharedRecord> get() = records

    companion object {
        /** Merges [lanes] (entries by lane id, the lane id being the writing device). */
        fun merge(lanes: Map<String, List<LaneEntry>>): SyncState {
            val stamped = lanes.flatMap { (lane, entries) -> entries.map { FieldStamp(it.counter, lane) to it } }
                .sortedBy { it.first }
            val records = LinkedHashMap<String, SharedRecord>()
            val tombstones = HashMap<String, FieldStamp>()
            val writers = HashMap<String, MutableSet<String>>()
            for ((stamp, entry) in stamped) {
                val id = entry.recordId
                writers.getOrPut(id) { mutableSetOf() } += stamp.deviceId
                if (entry.deleted) {
                    records.remove(id)
                    tombstones[id] = stamp
                    continue
                }
                // Writes are applied in stamp order, so a later write always wins its fields.
                tombstones.remove(id)
                val was = records[id] ?: SharedRecord(id, author = stamp.deviceId)
                val fields = was.fields.toMutableMap()
                val stamps = was.stamps.toMutableMap()
                for ((field, value) in entry.fields) {
                    if (value == null) fields.remove(field) else fields[field] = value
                    stamps[field] = stamp
                }
                records[id] = was.copy(
                    fields = fields,
                    stamps = stamps,
                    writers = writers.getValue(id).toSet(),
                    audience = entry.audience,
                    othersSeeTiming = entry.othersSeeTiming,
                    busyFor = entry.busyFor,
                    sealedFor = entry.sealedFor,
                )
            }
            return SyncState(records, tombstones)
        }
    }
}

/**
 * This device's side of a shared calendar: it writes to its own lane of [store] and reads the
 * merge of every lane as [state]. Its lane is named by [deviceId], its member id.
 * [calendarKeyring] is the calendar's keys once the calendar is sealed per member; [grantedMembers]
 * are the members let in so far, whom a write under the keyring is sealed to.
 */
class SyncEngine(
    private val store: LaneStore,
    val calendarKeyring: EpochKeys? = null,
    private val grantedMembers: () -> Set<String> = { emptySet() },
) {
    val deviceId: String = store.ownLane

    private var merged: SyncState? = null

    /** The merged state of every lane, worked out again after each change. */
    val state: SyncState
        get() = synchronized(this) { merged ?: SyncState.merge(store.lanes()).also { merged = it } }

    /** Sets [fields] of [recordId] in this device's lane, delivered as the rest of the arguments say. */
    fun edit(
        recordId: String,
        fields: Map<SharedField, SharedValue?>,
        hidden: Boolean = false,
        audience: Set<String>? = null,
        othersSeeTiming: Boolean = true,
        busyFor: Set<String>? = null,
    ) = write(
        LaneEntry(
            recordId = recordId,
            counter = nextCounter(),
            fields = fieldsFor(recordId, fields, hidden),
            hidden = hidden,
            audience = audience,
            othersSeeTiming = othersSeeTiming,
            busyFor = busyFor,
            sealedFor = audience?.takeIf { calendarKeyring != null }?.intersect(grantedMembers() + deviceId),
        ),
    )

    /**
     * What a write of [fields] stores: a hidden write carries the timing only and clears every
     * other field an earlier write left; a visible write over a hidden record lifts its flag.
     */
    private fun fieldsFor(recordId: String, fields: Map<SharedField, SharedValue?>, hidden: Boolean): Map<SharedField, SharedValue?> =
        when {
            hidden -> SharedField.entries.associateWith { null } + SharedField.projectHidden(fields.filterNonNull())
            SharedField.HIDDEN !in fields && state.record(recordId)?.isHidden == true -> fields + (SharedField.HIDDEN to null)
            else -> fields
        }

    /** Withdraws [recordId]: a tombstone in this device's lane. */
    fun delete(recordId: String) = write(LaneEntry(recordId = recordId, counter = nextCounter(), deleted = true))

    /** Withdraws [series] and its inner and variant events. */
    fun deleteSeries(series: EventSeries) {
        (listOf(series.id) + series.innerEvents.map { it.id } + series.variantEvents.map { it.id })
            .forEach(::delete)
    }

    /** The members of [readers] the latest write of [seriesId] was not sealed to. */
    fun unsealedReaders(seriesId: String, readers: Set<String>): Set<String> {
        if (calendarKeyring == null) return emptySet()
        val sealed = state.record(seriesId)?.sealedFor ?: return readers
        return readers - sealed
    }

    /** Takes in entries of another device's [lane] that arrived by the relay or the local network. */
    fun receive(lane: String, entries: List<LaneEntry>) = synchronized(this) {
        if (lane == store.ownLane || entries.isEmpty()) return
        store.append(lane, entries)
        merged = null
    }

    /** The entries of [lane] past the first [count]. */
    fun entriesAfter(lane: String, count: Int): List<LaneEntry> = store.lanes()[lane].orEmpty().drop(count)

    /** How many entries each lane holds. */
    fun laneCounts(): Map<String, Int> = store.lanes().mapValues { it.value.size }

    /** Everything held now, for a snapshot. */
    fun checkpoint(): StateCheckpoint = synchronized(this) {
        val lanes = store.lanes()
        val now = SyncState.merge(lanes)
        val (categories, withdrawn) = now.checkpointParts()
        StateCheckpoint(
            categories = categories,
            eventOverrides = withdrawn,
            lanes = lanes.mapValues { LaneCheckpoint(it.value) },
            records = now.allRecords,
        )
    }

    /** Adopts the lanes of [checkpoint] that this device does not hold in full yet. */
    fun seed(checkpoint: StateCheckpoint) = synchronized(this) {
        val held = store.lanes()
        for ((lane, part) in checkpoint.lanes) {
            val have = held[lane].orEmpty().size
            if (part.count > have) store.append(lane, part.entries.drop(have))
        }
        merged = null
    }

    private fun write(entry: LaneEntry) = synchronized(this) {
        store.append(store.ownLane, listOf(entry))
        merged = null
    }

    /** One past the highest counter in any lane, so this write orders after all it has seen. */
    private fun nextCounter(): Long =
        (store.lanes().values.flatten().maxOfOrNull { it.counter } ?: 0L) + 1

    @Suppress("UNCHECKED_CAST")
    private fun Map<SharedField, SharedValue?>.filterNonNull(): Map<SharedField, SharedValue> =
        filterValues { it != null } as Map<SharedField, SharedValue>
}
