package com.ralrazo.sharing.snapshot

import com.ralrazo.data.CategoryDateCatalogue
import com.ralrazo.data.EventRepository
import com.ralrazo.sharing.SharingLog
import com.ralrazo.sharing.relay.RelayClient
import com.ralrazo.sharing.sync.SyncEngine
import com.ralrazo.sharing.sync.SyncedCategoryDates
import org.layeredencryption.CryptoProvider
import org.layeredencryption.envelope.EpochKeys

/**
 * Runs both halves of the snapshot handoff: leaving a snapshot and collecting one.
 */
class SnapshotExchange(
    client: RelayClient,
    provider: CryptoProvider,
    keys: EpochKeys,
    calendarId: String
) {

    private val runner = SnapshotTransfer(client, provider, keys, calendarId)

    /**
     * Drop a snapshot for the calendar to read.
     */
    suspend fun leave(
        engine: SyncEngine,
        repository: EventRepository,
        dates: CategoryDateCatalogue?,
        current: Int?
    ): Int? {
        val snapshot = CoDeviceSnapshots.take(engine, repository, dates)
        // Lane counts come from the same checkpoint that gets encoded, so the baseline matches
        // exactly what the snapshot holds.
        val baseline = snapshot.checkpoint.lanes.mapValues { it.value.count }
        return runner.leave(CoDeviceSnapshots.encode(snapshot), baseline, current, snapshot.checkpoint.records.size)
    }

    /**
     * Open the snapshot of the given generation, apply it and return it; `null` if none could be opened.
     */
    suspend fun collect(
        generation: Int,
        engine: SyncEngine,
        repository: EventRepository,
        dates: SyncedCategoryDates
    ): KeptSnapshot? {
        // A generation that cannot be opened returns null before anything is applied.
        val plaintext = runner.open(generation) ?: return null
        // Restore runs before the KeptSnapshot is built, so if it throws, the caller gets no
        // snapshot to keep.
        restore(plaintext, engine, repository, dates)
        return KeptSnapshot(generation, plaintext)
    }

    /**
     * Restoring needs no relay or keys, so bytes already held can be applied without opening them
     * again.
     */
    companion object {
        /** Apply decoded snapshot bytes directly. */
        suspend fun restore(
            plaintext: ByteArray,
            engine: SyncEngine,
            repository: EventRepository,
            dates: SyncedCategoryDates
        ) {
            val snapshot = CoDeviceSnapshots.decode(plaintext)
            CoDeviceSnapshots.restore(snapshot, engine, repository, dates)
            SharingLog.d("Snapshot: restored ${snapshot.checkpoint.records.size} record(s), " +
                "${snapshot.tags.size} tag(s)", "in")
        }
    }
}
