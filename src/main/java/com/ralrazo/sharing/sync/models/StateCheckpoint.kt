package com.ralrazo.sharing.sync.models

import com.ralrazo.sharing.sync.LaneEntry
import com.ralrazo.sharing.sync.SharedRecord
import kotlinx.serialization.Serializable

/**
 * Everything a sync engine holds at one moment: every lane it knows with its entries, and the
 * records and tombstones they merge to. [categories] lists the live record ids by kind ("event"
 * for events, else the record's [SharedField.RELATION]); [eventOverrides] the ids withdrawn by a
 * tombstone. A new device seeds its engine from one, then follows the lanes from there.
 */
@Serializable
data class StateCheckpoint(
    val categories: Map<String, List<String>>,
    val eventOverrides: List<String>,
    val lanes: Map<String, LaneCheckpoint> = emptyMap(),
    val records: Map<String, SharedRecord> = emptyMap(),
)

/** One lane in a [StateCheckpoint]: its entries, [count] of them. */
@Serializable
data class LaneCheckpoint(val entries: List<LaneEntry>) {
    val count: Int get() = entries.size
}
