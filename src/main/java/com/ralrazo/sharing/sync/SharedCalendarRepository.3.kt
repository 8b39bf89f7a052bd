package com.ralrazo.sharing.sync

import com.ralrazo.data.CreateEventRequest
import com.ralrazo.data.EventRepository
import com.ralrazo.models.EventAudience
import com.ralrazo.models.EventOwner
import com.ralrazo.models.EventSeries
import com.ralrazo.notes.NoteSync
import com.ralrazo.notes.NotesEvent
import com.ralrazo.notes.NotesWatch
import com.ralrazo.sharing.SharingLog

class SharedCalendarRepository(
    /** The local repository that holds the events. */
    private val local: EventRepository,
    private val engineOf: () -> SyncEngine?,
    private val partnerOf: () -> EventOwner?,
    private val onMirrored: () -> Unit,
    /** When set, stale sharing members are left alone by [reconcileMembers]. */
    private val ownDevicesOnly: Boolean = false,
    private val notes: NoteSync? = null,
) : EventRepository {

    /**
     * Check the shared notes: one event by id, else by title, or everything
     * when [event] is null. Does nothing without notes, a partner or a sync
     * engine. Changed files are reported to the watcher; published notes and
     * kept conflicting edits are logged and reported through [onMirrored].
     */
    fun checkNotes(event: NotesEvent? = null) {
        val notes = notes ?: return
        // The partner is not used here; without one nothing is checked.
        partnerOf() ?: return
        val sync = engineOf() ?: return
        val summary = runCatching {
            val id = event?.id
            when {
                event == null -> notes.checkAll(sync)
                id != null -> notes.checkEvent(sync, id)
                else -> notes.checkTitle(sync, event.title)
            }
        }.onFailure { e -> SharingLog.e("Notes: check failed", e) }.getOrNull() ?: return

        if (summary.changedFiles) NotesWatch.filesChanged()
        // [onMirrored] runs only when something was published or a conflict was kept.
        if (summary.published + summary.conflicts > 0) {
            SharingLog.d(
                "Notes: shared ${summary.published}, kept ${summary.conflicts} conflicting edit(s) beside the note",
                "out",
            )
            onMirrored()
        }
    }

    /**
     * Remove sharing members that are neither this user, the partner, nor the
     * owner of any local series. Failures are logged and do not stop the rest.
     */
    suspend fun reconcileMembers() {
        if (ownDevicesOnly) return
        val partner = partnerOf() ?: return
        val held = local.getAllRawEvents()
            .mapNotNullTo(mutableSetOf(), EventSeries::ownerId)
        local.getSharingMembers()
            .filter { !it.isSelf && it.memberId != partner.memberId && it.memberId !in held }
            .forEach { stale ->
                runCatching { local.removeSharingMember(stale.memberId) }
                    .onFailure { SharingLog.e("Could not remove stale member '${stale.displayName}'", it) }
            }
    }

    /**
     * Ids of every series this device owns, together with the ids of their
     * inner and variant events, read from the local store.
     */
    private fun localSeriesIds(): Set<String> =
        local.getAllRawEvents()
            .filter { it.ownerId == null }
            .flatMapTo(mutableSetOf()) { listOf(it.id) + it.innerEvents.map(EventSeries::id) + it.variantEvents.map(EventSeries::id) }

    override fun addEvent(request: CreateEventRequest): EventSeries {
        // Drafts are only saved locally and never published.
        if (request.draft) return local.addEvent(request)
        val partner = partnerOf()
        partner?.let { SharingLog.d("Adding event '${request.title}' for partner ${it.displayName}", "out") }

        // Busy-for is fixed before publishing so the published copy already carries it; a new
        // event has no earlier copy to fall back on.
        val saved = withBusyFor(fixAudienceAtSave(local.addEvent(request), partner), before = null, partner)
        publish(saved)
        return saved
    }

    /**
     * For a series of this user shared with a partner that is not a co-device,
     * fix who each node of the tree is shown busy for, falling back to the
     * matching node of [before]. The stored copy is rewritten only when those
     * values changed.
     */
    private fun withBusyFor(series: EventSeries, before: EventSeries?, partner: EventOwner?): EventSeries {
        // A missing partner, a co-device partner or a series owned by someone else leaves the tree
        // untouched and unwritten.
        if (partner == null || partner.isCoDevice || series.ownerId != null) return series
        val group = everyoneBut(partner)

        fun EventSeries.fixed(group: Set<String>, was: EventSeries?): EventSeries =
            copy(busyFor = busyForOf(this, was, group))

        // Inner and variant sets are emptied here so the fixed nodes go into fresh sets instead of
        // the ones still held by [series].
        val stamped = series.fixed(group, before).copy(
            innerEvents = HashSet(),
            variantEvents = HashSet(),
        )
        series.innerEvents.forEach { inner ->
            val was = before?.innerEvents?.firstOrNull { it.id == inner.id }
            stamped.addInnerEvent(inner.fixed(group, was))
        }
        series.variantEvents.forEach { variant ->
            val was = before?.variantEvents?.firstOrNull { it.id == variant.id }
            stamped.addVariantEvent(variant.fixed(group, was))
        }

        // Write back only when the busy-for values of the tree actually changed.
        if (busyForTree(stamped) != busyForTree(series)) {
            // Stored under the start date and id of the rewritten root.
            local.updateEvent(stamped.startDate, stamped.id, stamped)
        }
        return stamped
    }

    /**
     * Who [node] is shown busy for. Without a member audience, or with the same
     * audience as [before], the node's own value is kept, else the earlier one.
     * A new member audience is busy for the rest of [group] when the node
     * publishes as busy, and for nobody otherwise.
     */
    private fun busyForOf(node: EventSeries, before: EventSeries?, group: Set<String>): Set<String>? {
        val members = node.audience as? EventAudience.Members
            ?: return node.busyFor ?: before?.busyFor
        // An unchanged audience keeps the earlier busy-for value unless the node sets its own.
        if (before != null && before.audience == node.audience) {
            return node.busyFor ?: before.busyFor
        }
        // With group {a, b, c} and member ids {b}, the node is busy for {a, c}. When it is not
        // published as busy, the result is an empty set, which is not the same as null.
        return if (node.publishAsBusy) group - members.memberIds else emptySet()
    }
}
