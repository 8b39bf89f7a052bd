package com.ralrazo.sharing.sync

import androidx.compose.runtime.internal.StabilityInferred
import com.ralrazo.data.EventRepository
import com.ralrazo.models.AppEventDefaults
import com.ralrazo.models.EventOwner
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.sharing.SharingLog
import com.ralrazo.sharing.eventlink.ReceivedEvent
import com.ralrazo.sharing.eventlink.SharedEvent
import com.ralrazo.sharing.snapshot.CoDeviceSnapshots
import com.ralrazo.sharing.sync.models.SharedField

/**
 * An [EventRepository] that writes to the [local] repository first, then mirrors the change
 * into the [SyncEngine] lanes when the partner is a co Device. Changes arriving from the lanes
 * can be folded back into [local].
 */
@StabilityInferred(parameters = 0)
class SharedCalendarRepository(
    private val local: EventRepository,
    private val engineOf: () -> SyncEngine?,
    private val partnerOf: () -> EventOwner?,
    private val onMirrored: () -> Unit,
) : EventRepository by local {

    /** Set them locally, then export them to the partner's lane. */
    override suspend fun setAppEventDefaults(defaults: AppEventDefaults) {
        // The local write comes first, so if it throws, nothing is mirrored to the partner.
        local.setAppEventDefaults(defaults)
        publishAppDefaults(defaults)
    }

    /** Shares the Default Alerts with the partner's lanes. */
    private fun publishAppDefaults(defaults: AppEventDefaults) {
        // Anything other than a co Device partner, including none at all, makes this a no-op.
        if (partnerOf()?.isCoDevice() != true) return
        engineOf()?.also {
            it.edit("settings:app", SettingsMapping.fields(CoDeviceSnapshots.snapshotDefaults(defaults)))
            SharingLog.d("Published the Default Alerts into the lanes", tag = "out")
            onMirrored()
        }
    }

    /**
     * Folds the partner's exported Default Alerts into ours, if they differ from ours.
     *
     * @return true when things changed.
     */
    suspend fun adoptIncomingAppDefaults(): Boolean {
        if (partnerOf()?.isCoDevice() != true) return false
        // A missing engine and lane state with no readable defaults both return false.
        val incoming = SettingsMapping.appDefaults(engineOf()?.state ?: return false) ?: return false
        val current = CoDeviceSnapshots.snapshotDefaults(local.appEventDefaults)
        // Snapshots are compared so that equal defaults cause no local write and no watcher
        // notification.
        if (incoming == current) return false
        // Writes through local, not this class's override, so adopted defaults are not republished
        // into the lanes.
        local.setAppEventDefaults(CoDeviceSnapshots.appDefaults(incoming))
        SharingLog.d("Took in Default Alerts changed on another screen", tag = "in")
        PartnerEventsWatch.changed()
        return true
    }

    /**
     * Writes the given share records out as this device's part of the linked-invite
     * digest: a lane record per live invite, written only where it is stale. Records
     * written by this device whose events are no longer live are deleted. No-op while
     * no co Device is paired.
     *
     * @return How many records were written or deleted.
     */
    fun publishInvites(records: List<SharedEvent>): Int {
        if (partnerOf()?.isCoDevice() != true) return 0
        val engine = engineOf() ?: return 0
        val live = records.filter { it.isLive() }
        var written = 0
        for (invite in live) {
            val id = InviteDigestMapping.recordId(invite.eventId)
            val expected = InviteDigestMapping.fields(invite)
            // Only stale records are rewritten, so an unchanged invite costs no edit and adds
            // nothing to the count.
            if (staleFields(engine, id, expected).isNotEmpty()) {
                engine.edit(id, expected)
                written++
            }
        }
        // Built from record ids, not event ids, because lane records are matched by record id.
        val liveIds = live.mapTo(mutableSetOf()) { InviteDigestMapping.recordId(it.eventId) }
        for (record in InviteDigestMapping.records(engine.state)) {
            // Only records this device wrote are removed. The partner's records are left alone
            // even when their events are not live here.
            if (record.seriesId !in liveIds && record.hasWriteFrom(engine.deviceId)) {
                engine.delete(record.seriesId)
                written++
            }
        }
        // The count covers writes and deletions. For example, 2 stale invites plus 1 dropped
        // record returns 3 and notifies once. Zero skips the notification.
        if (written > 0) {
            SharingLog.d("Published $written invite record(s) into the lanes", tag = "out")
            onMirrored()
        }
        return written
    }

    /** The linked-invite digest, read from the lanes. */
    fun linkedInvites(): List<SharedEvent> {
        if (partnerOf()?.isCoDevice() != true) return emptyList()
        return engineOf()?.state?.let { InviteDigestMapping.readAll(it) } ?: emptyList()
    }

    /**
     * Mirrors this device's receiver-side data about a received invite as this device's own
     * received record, written only where it differs. No-op off a co Device lane.
     *
     * @return Whether the mirror wrote anything.
     */
    fun publishReceived(
        received: ReceivedEvent,
        calendar: ReceivedCalendarPart? = null,
    ): Boolean {
        if (partnerOf()?.isCoDevice() != true) return false
        val engine = engineOf() ?: return false
        // The changes hold only the fields that differ from the stored record. Empty means nothing
        // is written and nothing is notified.
        val changes = ReceivedInviteRecords.changes(engine.state, received, calendar)
        if (changes.isEmpty()) return false
        engine.edit(ReceivedInviteRecords.recordId(received.rid), changes)
        SharingLog.d(
            "Received invite ${received.rid.take(8)}: ${changes.keys.filter { it != SharedField.RELATION }
                .joinToString()} into the lanes",
            tag = "out",
        )
        onMirrored()
        return true
    }

    /** This device's received-invite records, read from the lanes. No-op off a co Device lane. */
    fun mirroredReceived(): List<MirroredReceived> {
        if (partnerOf()?.isCoDevice() != true) return emptyList()
        return engineOf()?.state?.let { ReceivedInviteRecords.readAll(it) } ?: emptyList()
    }

    /**
     * When the other device was last seen, per its own lane-device record. Null when unpaired,
     * when no engine is live, or when the other device never wrote one.
     */
    fun phoneSeenAt(): Long? {
        // The partner is kept, not just tested, because its memberId selects the device record.
        val phone = partnerOf()?.takeIf { it.isCoDevice() } ?: return null
        val engine = engineOf() ?: return null
        return DeviceRecords.read(engine.state, phone.memberId)?.seenAtMillis
    }

    /** Sends the other device a request to act on one of its events. Returns whether it went out. */
    fun askPhone(request: InviteRequest): Boolean {
        if (partnerOf()?.isCoDevice() != true) return false
        val engine = engineOf() ?: return false
        // The request is written every time an engine exists, so true means it was written to the
        // lanes, not that it was answered.
        engine.edit(InviteRequests.recordId(request.id), InviteRequests.requestFields(request))
        SharingLog.d("Asked the phone to ${request.action} for ${request.eventId}", tag = "out")
        onMirrored()
        return true
    }

    /** Takes one of this device's requests back. */
    fun forgetPhoneRequest(requestId: String) {
        if (partnerOf()?.isCoDevice() != true) return
        engineOf()?.also { it.delete(InviteRequests.recordId(requestId)); onMirrored() }
    }

    /** The requests this device asked the phone to act on. */
    fun askedOfPhone(): List<AskedOfPhone> {
        if (partnerOf()?.isCoDevice() != true) return emptyList()
        val engine = engineOf() ?: return emptyList()
        return InviteRequests.askedBy(engine.state, engine.deviceId)
    }

    /** The unanswered requests for the phone. */
    fun requestsForPhone(): List<InviteRequest> {
        if (partnerOf()?.isCoDevice() != true) return emptyList()
        return engineOf()?.state?.let { InviteRequests.unanswered(it) } ?: emptyList()
    }

    /** Writes the answer to one of the phone's requests. */
    fun answerRequest(requestId: String, answer: InviteAnswer) {
        if (partnerOf()?.isCoDevice() != true) return
        engineOf()?.also { it.edit(InviteRequests.recordId(requestId), InviteRequests.answerFields(answer)); onMirrored() }
    }

    private fun publishTag(tag: EventTag) {
        // The none tag is never written to the lanes.
        if (partnerOf()?.isCoDevice() != true || tag.id == EventTag.none.id) return
        val engine = engineOf()
        if (engine == null) {
            // Nothing is queued here. The tag stays unpublished until something republishes it.
            SharingLog.w("Publish deferred for tag '${tag.name}': engine not ready; repair will republish it", tag = "out")
            return
        }
        engine.edit(TagMapping.recordId(tag.id), TagMapping.fields(tag))
        SharingLog.d("Published tag '${tag.name}' into the lanes", tag = "out")
        onMirrored()
    }

    private fun deliveryOf(partner: EventOwner, series: EventSeries): Delivery? =
        deliveriesOf(partner, series)[series.id]

}
