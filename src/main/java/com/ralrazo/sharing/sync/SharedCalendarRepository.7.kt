package com.ralrazo.sharing.sync

import com.ralrazo.data.EventRepository
import com.ralrazo.models.AudienceOutcome
import com.ralrazo.models.EventOwner
import com.ralrazo.models.EventResponse
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.sharing.SharingLog
import com.ralrazo.sharing.snapshot.CoDeviceSnapshots
import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedValue

class SharedCalendarRepository(
    private val local: EventRepository,
    /** A bound engine to read and write shared records through, or null when there isn't one. */
    private val engineOf: () -> SyncEngine?,
    /** The partnered owner these events are shared with, or null while unpaired. */
    private val partnerOf: () -> EventOwner?,
    private val isHidden: (EventSeries) -> Boolean,
    /** This member's own member id, or null. */
    private val selfMemberIdOf: () -> String?,
    /** Every partner this calendar is shared with. */
    private val partnersOf: () -> List<EventOwner>,
) : EventRepository {

    /** The record-id set a full repair pass last ran against. */
    private var grantsSealedFor: Set<String>? = null

    /**
     * How each record of [series] (the series itself, its inner events and its
     * variants) is delivered to [partner], keyed by record id.
     */
    private fun deliveriesOf(partner: EventOwner, series: EventSeries): Map<String, Delivery> {
        val ids = listOf(series.id) +
            series.innerEvents.map { it.id } +
            series.variantEvents.map { it.id }
        if (partner.isCoDevice) {
            // Two of our own devices receive everything, in the clear.
            return ids.associateWith { Delivery(hidden = false) }
        }
        // Every group member gets its own outcome; with no known group, the single
        // partner stands in for it.
        val members = partnersOf().map { it.memberId }.ifEmpty { listOf(partner.memberId) }
        val engine = engineOf()
        // Whether a calendar keyring is bound decides which delivery rule applies to every
        // outcome.
        val underCalendarKeys = engine?.calendarKeyring != null
        val keptPrivate = isHidden(series)
        val outcomes = GroupDelivery.outcomesByRecord(
            members,
            series,
            underCalendarKeys,
        )
        return outcomes.mapValues { (_, outcome) ->
            val toOwner = withTheOwner(outcome, series)
            if (underCalendarKeys) GroupDelivery.underCalendarKeys(toOwner, keptPrivate)
            else GroupDelivery.onTheGroupKey(toOwner, keptPrivate)
        }
    }

    /**
     * "The owner sees their own calendar": when the owner of [series] is among the
     * audience outcomes, they always see it.
     */
    private fun withTheOwner(
        outcomes: Map<String, AudienceOutcome>,
        series: EventSeries,
    ): Map<String, AudienceOutcome> {
        val owner = series.ownerId ?: return outcomes
        if (!outcomes.containsKey(owner)) return outcomes
        // The owner's outcome is replaced with Visible even when it was Busy, but an owner absent
        // from the map is not added.
        return outcomes + (owner to AudienceOutcome.Visible)
    }

    /** Whether [series] is kept from [partner] entirely: a busy-only audience always is. */
    private fun hiddenFrom(
        partner: EventOwner,
        series: EventSeries,
        outcome: AudienceOutcome,
    ): Boolean =
        !partner.isCoDevice &&
            (outcome == AudienceOutcome.Busy || isHidden(series))

    /**
     * Makes one record's presence in the shared state match what [delivery] says it
     * should be. Deletes run only where this device wrote the record, because an
     * absent record from another member is a value that has not arrived.
     *
     * Returns whether anything was written.
     */
    private fun mirror(engine: SyncEngine, record: FlatRecord, delivery: Delivery?): Boolean {
        if (delivery != null) {
            engine.edit(
                record.seriesId,
                record.fields,
                hidden = delivery.hidden,
                audience = delivery.audience,
                othersSeeTiming = delivery.othersSeeTiming,
                busyFor = delivery.busyFor,
            )
            return true
        }
        // Deleted only when this device authored it.
        val existing = engine.state.record(record.seriesId)
        // A null record compares as not equal to true, so nothing is deleted.
        if (existing?.hasWriteFrom(engine.deviceId) == true) {
            engine.delete(record.seriesId)
            return true
        }
        return false
    }

    /**
     * Walks the local calendar and republishes anything that is in the wrong state
     * in the shared records, then reissues missing tombstones for recorded deletions.
     *
     * [fullPass] walks every local series; otherwise only series with recorded edits
     * are checked. Returns how many records were republished and how many
     * tombstones were reissued.
     */
    fun repair(fullPass: Boolean = true): RepairSummary {
        // Without an engine or a partner nothing is checked, and recorded edits and deletions are
        // kept for a later pass.
        val sync = engineOf() ?: return RepairSummary(0, 0)
        val partner = partnerOf() ?: return RepairSummary(0, 0)
        val grants = CalendarGrants.recordIdsBy(sync.state, sync.deviceId)
        val allLocal = local.allRawEvents
        val localSeries = topLevelSeries(allLocal)
        var published = 0
        // Record ids of every series this device owns, with their inner events and variants.
        val authoredIds = allLocal.filter { it.ownerId == null }
            .flatMapTo(LinkedHashSet()) { series ->
                listOf(series.id) +
                    series.innerEvents.map { it.id } +
                    series.variantEvents.map { it.id }
            }
        val candidates = if (fullPass) emptySet() else local.recordedEdits()
        val toCheck = if (fullPass) {
            localSeries
        } else {
            localSeries.filter { series ->
                series.id in candidates ||
                    series.innerEvents.any { it.id in candidates } ||
                    series.variantEvents.any { it.id in candidates }
            }
        }

        for (series in toCheck) {
            val deliveries = deliveriesOf(partner, series)
            // When the series record itself gets no delivery, the whole series is skipped, so none
            // of its inner or variant records are republished or deleted on this pass.
            if (deliveries[series.id] == null) continue
            val stale = mutableListOf<String>()
            for (flat in recordsFor(partner, series)) {
                val delivery = deliveries[flat.seriesId]
                if (delivery == null) {
                    // No delivery means the record should not be shared; only a delete actually
                    // issued counts as published.
                    if (mirror(sync, flat, null)) published++
                    continue
                }
                // A record is republished when its stored fields differ from the expected ones or
                // when unsealedFor reports a difference.
                val differences = staleFields(sync, flat.seriesId, expectedFields(flat, delivery)) +
                    unsealedFor(sync, flat.seriesId, delivery)
                if (differences.isNotEmpty()) {
                    // With a non-null delivery, mirror always writes, so its result is not needed.
                    mirror(sync, flat, delivery)
                    published++
                    stale += differences
                }
            }
            if (stale.isNotEmpty()) {
                SharingLog.w(
                    "Repair: republished '${series.title}' (stale: ${stale.joinToString("; ")})",
                    "out",
                    series,
                )
            }
        }

        if (partner.isCoDevice) {
            for (occurrence in local.completedOccurrences()) {
                val recordId = CompletionMapping.recordId(occurrence.eventId, occurrence.at)
                val expected = CompletionMapping.fields(occurrence.eventId, occurrence.at)
                if (staleFields(sync, recordId, expected).isNotEmpty()) {
                    sync.edit(recordId, expected)
                    published++
                }
            }
        }

        // Declines are published only to a non-co-device partner, and only when this member's id
        // is known.
        selfMemberIdOf()?.let { if (!partner.isCoDevice) it else null }?.let { self ->
            val withdrawn = sync.state.tombstonedIds()
            for ((key, response) in local.eventResponses()) {
                val (eventId, memberId) = key
                if (memberId == self && response == EventResponse.DECLINED) {
                    val recordId = DeclineMapping.recordId(eventId, self)
                    // A decline is not republished if it was withdrawn by a tombstone or is
                    // already present.
                    if (recordId !in withdrawn && sync.state.record(recordId) == null) {
                        sync.edit(recordId, DeclineMapping.fields(eventId))
                        published++
                    }
                }
            }
        }

        // Settings are written only when the record is missing, so existing shared settings are
        // never overwritten here.
        if (partner.isCoDevice && sync.state.record("settings:app") == null) {
            sync.edit(
                "settings:app",
                SettingsMapping.fields(CoDeviceSnapshots.snapshotDefaults(local.appEventDefaults)),
            )
            published++
            SharingLog.d("Repair: published the Default Alerts", "out")
        }

        if (partner.isCoDevice) {
            for (tag in local.tags) {
                // The None tag is never published.
                if (tag.id != EventTag.none.id) {
                    val recordId = TagMapping.recordId(tag.id)
                    val expected = TagMapping.fields(tag)
                    if (staleFields(sync, recordId, expected).isNotEmpty()) {
                        sync.edit(recordId, expected)
                        published++
                        SharingLog.d("Repair: republished tag '${tag.name}'", "out")
                    }
                }
            }
        }

        var deleted = 0
        val tombstoned = sync.state.tombstonedIds()
        for (seriesId in local.recordedDeletions()) {
            // Series this device owns are skipped here and their recorded deletions are never
            // forgotten by this loop.
            if (seriesId in authoredIds) continue
            val record = sync.state.record(seriesId)
            // A live record still exists for a recorded deletion; the tombstone is reissued only
            // if this device wrote to that record, and the deletion stays recorded either way so
            // later passes check it again.
            if (record != null && seriesId !in tombstoned) {
                if (record.hasWriteFrom(sync.deviceId)) {
                    sync.delete(seriesId)
                    deleted++
                    val title = record.text(SharedField.TITLE) ?: seriesId
                    SharingLog.d("Repair: reissued tombstone for '$title'", "out")
                }
                continue
            }
            // The record is gone or already tombstoned, so the recorded deletion has nothing left
            // to do.
            local.forgetDeletion(seriesId)
        }

        if (fullPass) {
            local.forgetAllEdits()
        } else {
            toCheck.forEach { local.forgetEdit(it.id) }
        }
        if (fullPass) {
            // The grant set is recorded only after a full pass.
            grantsSealedFor = grants
        }

        SharingLog.d(
            "Repair: ${toCheck.size} of ${localSeries.size} local series checked" +
                (if (fullPass) " (full pass)" else " (from ${candidates.size} candidate(s))") +
                ", republished $published, reissued $deleted tombstone(s)",
            "out",
        )
        if (partner.isCoDevice && published > 0) {
            SharingTrace.link("queued", detail = "$published changes")
        }
        return RepairSummary(published, deleted)
    }

    /** The fields a partner record should hold for [flat] under [delivery]. */
    private fun expectedFields(flat: FlatRecord, delivery: Delivery): Map<SharedField, SharedValue> =
        when {
            delivery.hidden -> SharedField.projectHidden(flat.fields)
            // A record with an audience carries an explicit HIDDEN flag of false.
            delivery.audience != null -> flat.fields + (SharedField.HIDDEN to SharedValue.Flag(false))
            else -> flat.fields
        }
}
