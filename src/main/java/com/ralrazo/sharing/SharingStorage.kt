package com.ralrazo.sharing

import com.ralrazo.data.EventRepository
import com.ralrazo.sharing.eventlink.ReceivedEventStore
import com.ralrazo.sharing.eventlink.SharedEventStore
import com.ralrazo.sharing.storage.SharedCalendarStore
import com.ralrazo.sharing.storage.sealed.KeyValueStorage
import com.ralrazo.sharing.sync.LaneStore
import org.layeredencryption.CryptoProvider
import org.layeredencryption.envelope.FreshnessStore

/**
 * The seams every sharing runtime needs from its host.
 */
interface SharingStorage {
    /** Shared snapshots for [group]. */
    fun calendarStore(group: SharingGroup, provider: CryptoProvider): SharedCalendarStore

    /** Lane bookkeeping for one shared calendar. */
    suspend fun laneStore(calendarId: String, ownLane: String): LaneStore?

    /** Drop the lanes stored for one calendar. */
    suspend fun clearLanes(calendarId: String)

    /** Freshness store used by sealed shared objects. */
    fun freshnessStore(provider: CryptoProvider): FreshnessStore

    /** The local repository sharing wraps. */
    fun localEventRepository(): EventRepository

    /** Authored shared event bodies. */
    fun sharedEventStore(provider: CryptoProvider): SharedEventStore

    /** Received event links, or `null` where unavailable. */
    fun receivedEventStore(): ReceivedEventStore?

    /** Key-value storage for [group]'s snapshot data. */
    fun snapshotPreferences(group: SharingGroup): KeyValueStorage
}
