package com.ralrazo.sharing.sync

import com.ralrazo.data.EventRepository
import com.ralrazo.dsl.BoundedRule
import com.ralrazo.models.EventAudience
import com.ralrazo.models.EventOwner
import com.ralrazo.models.EventSeries
import com.ralrazo.models.excludedByTags
import com.ralrazo.sharing.SharingLog
import kotlinx.datetime.LocalDate

/**
 * Wraps the local store; reads go straight to it, while the overridden writes also mirror shared
 * events into the sync engine for the active partner.
 */
class SharedCalendarRepository(
    private val local: EventRepository,
    /** The sync engine, or null while it is not ready. */
    private val engineOf: () -> SyncEngine?,
    /** The active partner, or null when unpaired. */
    private val partnerOf: () -> EventOwner?,
    /** Invoked after changes were mirrored into the engine. */
    private val onMirrored: () -> Unit,
    /** The active partners; their member ids form the default audience. */
    private val partnersOf: () -> List<EventOwner>,
) : EventRepository by local {

    /** The busy-for sets of [series] followed by those of its inner and variant events. */
    private fun busyForTree(series: EventSeries): List<Set<String>> =
        listOf(series.busyFor) +
            (series.innerEvents + series.variantEvents).sortedBy { it.id }.map { it.busyFor }

    /** Member ids of all active partners, or just [partner]'s when none are known. */
    private fun everyoneBut(partner: EventOwner): Set<String> =
        partnersOf().map { it.memberId }.toSet().ifEmpty { setOf(partner.memberId) }

    private fun withSharingDefaults(
        series: EventSeries,
        partner: EventOwner,
    ): EventSeries = series.copy(
        audience = EventAudience.Members(everyoneBut(partner) - series.tags.excludedByTags()),
        audienceFixed = true,
    )

    /**
     * Fixes an Inherit audience to the sharing defaults when a draft gets
     * saved, and stores the fixed copy locally. Co-device partners keep
     * the event unchanged.
     */
    private fun fixAudienceAtSave(
        saved: EventSeries,
        partner: EventOwner?,
    ): EventSeries {
        partner ?: return saved
        if (partner.isCoDevice) return saved
        if (saved.audience !is EventAudience.Inherit) return saved
        val defaulted = withSharingDefaults(saved, partner)
        // Stores the fixed copy so later reads and publishes see a Members audience rather than
        // Inherit.
        local.updateEvent(defaulted.startDate, defaulted.id, defaulted)
        return defaulted
    }

    /** Sharing defaults for a new event while a partner is active. */
    fun withNewEventDefaults(series: EventSeries): EventSeries {
        val partner = partnerOf() ?: return series
        if (partner.isCoDevice || series.audience !is EventAudience.Inherit) return series
        return withSharingDefaults(series, partner)
    }

    // ---------------- writes ----------------

    /**
     * Updates a saved event and republishes its tree. Drafts only update
     * locally; the audience is fixed when a former draft gets saved, and an
     * event no longer shared with the partner is withdrawn.
     */
    override fun updateEvent(date: LocalDate, id: String, updated: EventSeries) {
        // Drafts stay local.
        if (updated.draft) {
            local.updateEvent(date, id, updated)
            return
        }
        val partner = partnerOf()
        if (partner != null) {
            SharingLog.d("Updating event '${updated.title}' for partner ${partner.displayName}", "out")
        }
        // Read before the local write, so this is the stored version prior to the update.
        val before = local.getAllRawEvents().find { it.id == id }
        // True when the stored version was a draft and the update is not, so the event is being
        // saved for the first time.
        val enteredDraft = partner != null && before?.draft == true
        local.updateEvent(date, id, updated)
        // Compares the delivery before and after only for events that were already saved; a former
        // draft was never delivered.
        if (partner != null && before != null && !enteredDraft) withdrawIfUnshared(partner, before, updated)
        val saved = if (enteredDraft) fixAudienceAtSave(updated, partner) else updated
        publish(withBusyFor(saved, if (!enteredDraft) before else null, partner))
    }

    override fun upsertEvent(series: EventSeries) {
        local.upsertEvent(series)
        // Drafts and received events (non-null ownerId) are not published.
        if (series.draft || series.ownerId != null) return
        publish(treeContaining(series))
    }

    /** Publishes the trees of the own, non-draft events in the batch, each tree once. */
    override fun upsertEvents(series: List<EventSeries>) {
        local.upsertEvents(series)
        // A null ownerId marks an own event; received events are never republished.
        val mine = series.filter { s -> !s.draft && s.ownerId == null }
        // Without a partner publish would return at once, so the store read is skipped.
        if (mine.isNotEmpty() && partnerOf() != null) {
            // One store read shared by all lookups and publishes.
            val all = local.getAllRawEvents()
            // Several batch events can share a root; distinctBy publishes that tree only once.
            mine.map { treeContaining(it, all) }.distinctBy { it.id }
                .forEach { publish(it, all) }
        }
    }

    /**
     * Looks one level deep. A top-level event, or one with no containing root, is returned as it
     * is.
     */
    private fun treeContaining(
        series: EventSeries,
        all: List<EventSeries> = local.getAllRawEvents(),
    ): EventSeries = all.find { root ->
        root.innerEvents.any { it.id == series.id } || root.variantEvents.any { it.id == series.id }
    } ?: series

    /** Withdraws [after] from the engine when it was delivered to [partner] before but no longer is. */
    private fun withdrawIfUnshared(partner: EventOwner, before: EventSeries, after: EventSeries) {
        if (partner.isCoDevice) return
        // Withdraws only when the delivery went from present to absent.
        if (deliveryOf(partner, before) == null) return
        if (deliveryOf(partner, after) != null) return
        engineOf()?.let { engine ->
            engine.deleteSeries(after)
            SharingLog.d(
                "'${after.title}' is no longer shared with ${partner.displayName}; withdrawn from the lanes",
                "out",
            )
            onMirrored()
        }
    }

    /**
     * Deletes locally and, when the event was shared with the partner,
     * mirrors a tombstone into the engine. Drafts, received events on a
     * co-device and events not delivered to the partner stay local.
     */
    override fun deleteEvent(date: LocalDate, id: String) {
        // Unpaired: no lookup of the deleted event.
        val doomed = if (getPaired()) {
            // Must be looked up before the local delete, which removes it from the store.
            local.getAllRawEvents().find { it.id == id }
        } else null
        val partner = partnerOf()
        val enteredDraft = doomed?.draft ?: false
        local.deleteEvent(date, id)
        if (partner == null || enteredDraft) return
        if (partner.isCoDevice && doomed?.ownerId != null) return
        // An event that was not found (or not looked up while unpaired) still gets a tombstone by
        // id.
        if (doomed != null && deliveryOf(partner, doomed) == null) return
        val title = doomed?.title ?: id
        SharingLog.d("Deleting event '$title' for partner ${partner.displayName}", "out")
        engineOf()?.also { engine ->
            if (doomed != null) engine.deleteSeries(doomed) else engine.delete(id)
            SharingLog.d(
                "Tombstone for '$title' mirrored into the lanes",
                "out",
                doomed,
            )
            onMirrored()
        } ?: SharingLog.w(
            "Tombstone deferred for '$title': engine not ready; repair will reissue it",
            "out",
            doomed,
        )
    }

    /** Updates the bounds locally and republishes the top-level event containing [loaded]. */
    override fun updateBounds(loaded: EventSeries, bounded: BoundedRule) {
        local.updateBounds(loaded, bounded)
        // When no containing top-level event is found, only the local bounds change.
        publish(local.getAllRawEvents().find { top ->
            top.id == loaded.id ||
                (top.variantEvents + top.innerEvents).any { it.id == loaded.id }
        } ?: return)
    }

    // ---------------- publish ----------------

    /**
     * Mirrors the whole tree of [saved] into the engine for the active
     * partner. [all] is the store's content; it is read when not given.
     * Trees without a delivery to the partner stay local.
     */
    private fun publish(saved: EventSeries, all: List<EventSeries>? = null) {
        val partner = partnerOf() ?: return
        val series = treeOf(saved, all ?: local.getAllRawEvents())
        // A co-device partner never gets received events published back.
        if (partner.isCoDevice && series.ownerId != null) return
        val deliveries = deliveriesOf(partner, series)
        // The root needs a delivery. Inner records are mirrored with their own delivery, which may
        // be null.
        if (deliveries[series.id] == null) {
            SharingLog.d(
                "'${series.title}' has no audience covering the partner; staying local (\u00a72.3)",
                "out",
            )
            return
        }
        val engine = engineOf()
        if (engine != null) {
            recordsFor(partner, series).forEach {
                mirror(engine, it, deliveries[it.seriesId])
            }
            SharingLog.d("Published '${series.title}' into the lanes", "out", series)
            onMirrored()
        } else {
            SharingLog.w(
                "Publish deferred for '${series.title}': engine not ready; repair will republish it",
                "out",
                series,
            )
        }
    }
}
