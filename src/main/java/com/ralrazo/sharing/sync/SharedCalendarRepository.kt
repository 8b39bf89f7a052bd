package com.ralrazo.sharing.sync

import com.example.cal.CategoryDateProvider
import com.example.cal.rules.CategoryRule
import com.ralrazo.background.BackgroundSyncRecord
import com.ralrazo.background.BackgroundSyncSetting
import com.ralrazo.backup.BackupMode
import com.ralrazo.calendarsync.CalendarAccount
import com.ralrazo.calendarsync.PendingSignIn
import com.ralrazo.calendarsync.RemoteCalendar
import com.ralrazo.categories.EmbeddingModel
import com.ralrazo.categories.OwnerQuestionHost
import com.ralrazo.categories.PartnerName
import com.ralrazo.categories.SelectorDisambiguationHost
import com.ralrazo.data.ConflictChoice
import com.ralrazo.data.CopyConflict
import com.ralrazo.data.CoreRuleOccurrenceExpander
import com.ralrazo.data.CreateEventRequest
import com.ralrazo.data.EventCopy
import com.ralrazo.data.EventRepository
import com.ralrazo.data.PhoneDeleteResult
import com.ralrazo.data.RemoteDelete
import com.ralrazo.data.RuleLoop
import com.ralrazo.data.UnseenReference
import com.ralrazo.data.location.HomeArea
import com.ralrazo.data.location.KnownPlace
import com.ralrazo.data.location.LivePlace
import com.ralrazo.data.location.SavedPlace
import com.ralrazo.data.location.SearchArea
import com.ralrazo.data.location.ZonePlace
import com.ralrazo.datasource.FeedDataSource
import com.ralrazo.drafts.StoredDraft
import com.ralrazo.dsl.BoundedRule
import com.ralrazo.ics.ImportedCopy
import com.ralrazo.location.GeoLocation
import com.ralrazo.models.AppEventDefaults
import com.ralrazo.models.AudienceOutcome
import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.EventAudience
import com.ralrazo.models.EventAudienceResolver
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventLink
import com.ralrazo.models.EventOwner
import com.ralrazo.models.EventRelation
import com.ralrazo.models.EventResponse
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventSlug
import com.ralrazo.models.EventTag
import com.ralrazo.models.EventTasks
import com.ralrazo.models.OccurrenceKey
import com.ralrazo.models.PhoneNumber
import com.ralrazo.models.SharingMember
import com.ralrazo.models.UserTimeZonePeriod
import com.ralrazo.models.excludedByTags
import com.ralrazo.models.units.Month
import com.ralrazo.notes.NoteSync
import com.ralrazo.notes.NotesEvent
import com.ralrazo.notes.NotesWatch
import com.ralrazo.notes.PeopleAudience
import com.ralrazo.search.SemanticEventIndex
import com.ralrazo.sharing.SharingLog
import com.ralrazo.sharing.eventlink.ReceivedEvent
import com.ralrazo.sharing.eventlink.SharedEvent
import com.ralrazo.sharing.snapshot.CoDeviceSnapshots
import com.ralrazo.sharing.snapshot.SettingsMapping
import com.ralrazo.sharing.sync.models.SharedAlert
import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedValue
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ThemeColourTransformer
import kotlin.time.Clock
import kotlinx.datetime.LocalDate

/**
 * A fixed display name, held in one place so every use shows the same text.
 */
private const val FORMER_MEMBER_NAME = "Former Member"

/**
 * Wraps [local] and adds partner sharing. The engine and partner lambdas are read on every call,
 * so pairing can change at runtime without rebuilding this repository. By default [partnersOf] is
 * just the single partner, or empty while unpaired.
 */
class SharedCalendarRepository(
    private val local: EventRepository,
    private val engineOf: () -> SyncEngine?,
    private val partnerOf: () -> EventOwner?,
    private val isHidden: (EventSeries) -> Boolean = {
        it.isPrivate || it.kind == CalendarItemKind.Reminder
    },
    private val onMirrored: () -> Unit = {},
    private val categoryDates: () -> CategoryDateProvider = { CoreRuleOccurrenceExpander.categoryDateProvider },
    private val selfMemberIdOf: () -> String? = { null },
    private val ownDevicesOnly: Boolean = false,
    private val newEventDefaults: (EventSeries) -> EventSeries = { it },
    private val notes: NoteSync? = null,
    private val partnersOf: () -> List<EventOwner> = { listOfNotNull(partnerOf()) },
) : EventRepository by local {
    constructor(
        local: EventRepository,
        engineOf: () -> SyncEngine?,
        partner: EventOwner,
        isHidden: (EventSeries) -> Boolean = {
            it.isPrivate || it.kind == CalendarItemKind.Reminder
        },
        onMirrored: () -> Unit = {},
    ) : this(local, engineOf, { partner }, isHidden, onMirrored)

    constructor(
        local: EventRepository,
        sync: SyncEngine,
        partner: EventOwner,
        isHidden: (EventSeries) -> Boolean = {
            it.isPrivate || it.kind == CalendarItemKind.Reminder
        },
    ) : this(local, { sync }, { partner }, isHidden)

    /** seriesId → content version already applied by the ingest. */
    private val appliedVersions = mutableMapOf<String, String>()

    /** The grant records this device had sealed for at the last scan. */
    private var grantsSealedFor: Set<String>? = null

    /** Is a partner wired? */
    private val paired: Boolean get() = partnerOf() != null

    override suspend fun getEvents(
        startDate: LocalDate, endDate: LocalDate
    ): Map<LocalDate, List<EventInstance>> = local.getEvents(startDate, endDate).mapValues { (_, events) ->
        events.map { withOwner(it) }
    }

    /**
     * Marks an instance of a PARTNER-owned event with the partner as its owner and carries the
     * event's busy flag over. Other instances, and all of them while unpaired, stay as they are.
     */
    private fun withOwner(instance: EventInstance): EventInstance {
        val partner = partnerOf() ?: return instance
        val ownerId = instance.event.ownerId ?: return instance // no owner: a local event
        if (ownerId != partner.memberId) return instance // someone else's: untagged, not the partner's
        return instance.copy(
            owner = partner,
            publishAsBusy = instance.event.publishAsBusy,
        )
    }

    /**
     * Ingests the partner's events from the sync state into the local repository, then applies
     * any incoming notes. Returns an empty summary while unpaired or before the engine exists.
     */
    fun ingestPartnerEvents(): IngestSummary {
        val partner = partnerOf() ?: return IngestSummary(0, 0, 0)
        // A missing partner returns silently, but a missing engine is logged because pairing
        // exists without it.
        val sync = engineOf() ?: run {
            SharingLog.w("Ingest skipped: engine not ready yet", "in")
            return IngestSummary(0, 0, 0)
        }
        // A co-device passes no own series ids.
        val ownIds = if (partner.isCoDevice) emptySet() else localSeriesIds()
        // Wired partners by member id; empty for a co-device.
        val members = if (partner.isCoDevice) emptyMap() else partnersOf().associateBy { it.memberId }
        // The same [appliedVersions] map is passed on every ingest, so it lasts as long as this
        // repository.
        val summary = PartnerEventIngest.ingest(
            sync.state,
            partner,
            local,
            ownIds,
            appliedVersions,
            newEventDefaults,
            { seriesId -> authorOf(sync.state, seriesId, members) },
            members.keys,
        )
        // Watchers hear only about real changes, so an ingest that changes nothing stays silent.
        if (!summary.isNoOp()) PartnerEventsWatch.changed()
        // Notes are applied after the event ingest even when it changed nothing. A notes failure
        // never alters the returned summary.
        applyIncomingNotes(sync)
        return summary
    }

    /**
     * The author of the record for [seriesId]: `null` when there is no author or it is this user,
     * the matching roster entry, or — with more than one member wired — a "Former Member" owner
     * for an author no longer on the roster.
     */
    private fun authorOf(
        inbox: SyncState,
        seriesId: String,
        members: Map<String, EventOwner>,
    ): EventOwner? {
        val author = inbox.record(seriesId)?.author ?: return null
        // With at most one member wired, an author missing from the roster yields null. With two
        // or more it yields a "Former Member" owner, e.g. author "m9" absent from {m1, m2} gives
        // EventOwner("m9", "Former Member").
        if (author == selfMemberIdOf()) return null
        return members[author]
            ?: if (members.size <= 1) null else EventOwner(author, "Former Member")
    }

    /**
     * May [series] reach this partner's NOTES? True for a co-device, for a partner-owned series
     * that is not published as busy, and for an unowned series whose audience outcome is
     * visible and that is not hidden from the partner.
     */
    fun reachesForNotes(series: EventSeries): Boolean {
        val partner = partnerOf() ?: return false
        if (partner.isCoDevice) return true
        // A partner-owned series published as busy keeps its notes from the partner.
        if (series.ownerId == partner.memberId) return !series.publishAsBusy
        if (series.ownerId != null) return false // someone else's event is never this partner's
        val outcome = outcomeFor(partner, series)
        return outcome == AudienceOutcome.Visible && !hiddenFrom(partner, series, outcome)
    }

    override fun notesSharedWith(eventId: String): List<String> {
        // In own-devices-only mode the partner is never consulted.
        if (ownDevicesOnly) return local.notesSharedWith(eventId)
        // A co-device never produces a label.
        val partner = partnerOf()?.takeUnless { it.isCoDevice } ?: return emptyList()
        // Looks the event up by scanning every raw event on each call.
        val series = local.getAllRawEvents().firstOrNull { it.id == eventId } ?: return emptyList()
        return if (reachesForNotes(series)) listOf(partner.displayName) else emptyList()
    }

    override fun canEditNote(eventId: String, path: String): Boolean {
        if (ownDevicesOnly) return local.canEditNote(eventId, path)
        // With no self id, or no such event, nothing restricts editing.
        val self = selfMemberIdOf() ?: return true
        val series = local.getAllRawEvents().firstOrNull { it.id == eventId } ?: return true
        // Without a synced record for this note there is nothing to restrict.
        val record = engineOf()?.state?.record(NoteMapping.recordId(NoteAddress(eventId, path))) ?: return true
        // An unowned series is checked as if this user owned it, so local events are judged by
        // this user's own rights.
        val editable = series.copy(ownerId = series.ownerId ?: self)
        val author = NoteMapping.rebuild(record)?.author
        return PeopleAudience.mayEdit(editable, self, author)
    }

    /**
     * Applies the notes that arrived through [sync]. A failure is logged and does not affect
     * the event ingest.
     */
    private fun applyIncomingNotes(sync: SyncEngine) {
        val notes = notes ?: return
        runCatching { notes.applyIncoming(sync) }
            .onSuccess { result -> if (result.changedFiles) NotesWatch.filesChanged() }
            .onFailure { SharingLog.e("Notes: could not apply what arrived", it) }
    }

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

    /** The busy-for sets of [series] followed by those of its inner and variant events. */
    private fun busyForTree(series: EventSeries): List<Set<String>?> =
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
        val doomed = if (paired) {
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

    /** Resolves the top of an inner/variant child's tree; a series saved on its own is its own top. */
    private fun treeOf(saved: EventSeries, all: List<EventSeries>): EventSeries {
        var current = saved
        repeat(all.size) {
            val parent = all.firstOrNull { top ->
                top.id != current.id &&
                    (top.variantEvents + top.innerEvents).any { it.id == current.id }
            } ?: return current
            current = parent
        }
        return current
    }

    /**
     * Flattens one saved series into mirror records. A co-device partner also gets feed dates,
     * alerts, the relation and the [CoDeviceFields]; a person partner only gets the relation.
     */
    private fun recordsFor(partner: EventOwner, series: EventSeries): List<FlatRecord> {
        val flat = EventSeriesMapping.flatten(series)
        val byId = (listOf(series) + series.innerEvents + series.variantEvents).associateBy { it.id }
        // A person partner only sees the relation of group nodes; other nodes carry no relation.
        if (!partner.isCoDevice) {
            return flat.map { record ->
                val relation = relationForAPerson(byId[record.seriesId])
                FlatRecord(record.seriesId, record.fields + (SharedField.EVENT_RELATION to relation))
            }
        }
        return flat.map { record ->
            val fields = buildMap<SharedField, SharedValue> {
                feedDatesOf(record)?.let { put(SharedField.FEED_DATES, it) }
                byId[record.seriesId]?.let { node ->
                    put(SharedField.ALERTS, SharedValue.Alerts(node.alerts.map(SharedAlert::of)))
                    put(SharedField.EVENT_RELATION, SharedValue.Text(node.relation.name))
                    putAll(CoDeviceFields.of(node))
                }
            }
            FlatRecord(record.seriesId, record.fields + fields)
        }
    }

    /**
     * The relation a node carries into a person pair, or `null` to leave it unstated. Only
     * `GroupBase` and `SingleInstanceVariant` are stamped.
     */
    private fun relationForAPerson(node: EventSeries?): SharedValue? =
        node?.relation
            ?.takeIf { it == EventRelation.GroupBase || it == EventRelation.SingleInstanceVariant }
            ?.let { SharedValue.Text(it.name) }

    /**
     * The dates a feed title stands for, recovered from the rule text the flattener wrote, or
     * `null` when the rule is not a `category/member` reference with a non-empty member, or the
     * provider holds no dates for the category.
     */
    private fun feedDatesOf(record: FlatRecord): SharedValue.Dates? {
        val rule = (record.fields[SharedField.DSL_RULE] as? SharedValue.Text)?.value ?: return null
        val match = CategoryRule.REGEX.matchEntire(rule.trim()) ?: return null
        val categoryName = match.groupValues[1]
        val memberName = match.groupValues[2]
        if (memberName.isEmpty()) return null
        val provider = categoryDates()
        if (provider.getDatesForCategory(categoryName).isEmpty()) return null
        return SharedValue.Dates(provider.getDatesForMember(categoryName, memberName))
    }

    /**
     * Records completion locally; for a co-device partner it also writes or deletes the
     * completion record and republishes the stored series.
     */
    override suspend fun setOccurrenceCompleted(occurrence: OccurrenceKey, completed: Boolean) {
        local.setOccurrenceCompleted(occurrence, completed)
        // Co-device partners only.
        if (partnerOf()?.isCoDevice != true) return
        val engine = engineOf() ?: return
        val seriesId = occurrence.eventId

        // One record per occurrence.
        val key = CompletionMapping.recordId(seriesId, occurrence.at)
        val now = Clock.System.now().toEpochMilliseconds()
        if (completed) {
            engine.edit(key, CompletionMapping.fields(seriesId, occurrence.at, now))
        } else {
            engine.delete(key)
        }

        local.getAllRawEvents().firstOrNull { it.id == seriesId }?.let { publish(it) }
        onMirrored()
    }

    /** Under a sync pair the self is the sync member; otherwise the local repository decides. */
    override fun selfMemberId(): String? =
        if (ownDevicesOnly) local.selfMemberId() else selfMemberIdOf()

    override fun declineEvent(eventId: String) {
        if (ownDevicesOnly) {
            local.declineEvent(eventId)
            return
        }
        val self = selfMemberIdOf() ?: return
        local.setEventResponse(eventId, self, EventResponse.DECLINED)
        val engine = engineOf() ?: return
        engine.edit(DeclineMapping.recordId(eventId, self), DeclineMapping.fields(eventId))
        onMirrored()
    }

    override fun withdrawDecline(eventId: String) {
        if (ownDevicesOnly) {
            local.withdrawDecline(eventId)
            return
        }
        val self = selfMemberIdOf() ?: return
        local.setEventResponse(eventId, self, null)
        withdraw(eventId, self)
    }

    /** Hide must not mask a decline. */
    override fun hideEvent(eventId: String) {
        if (ownDevicesOnly) {
            local.hideEvent(eventId)
            return
        }
        val self = selfMemberIdOf() ?: return
        if (local.eventResponses()[eventId to self] == EventResponse.DECLINED) return
        local.setEventResponse(eventId, self, EventResponse.HIDDEN)
    }

    override fun unhideEvent(eventId: String) {
        if (ownDevicesOnly) {
            local.unhideEvent(eventId)
            return
        }
        val self = selfMemberIdOf() ?: return
        if (local.eventResponses()[eventId to self] != EventResponse.HIDDEN) return
        local.setEventResponse(eventId, self, null)
    }

    override fun resendEventTo(eventId: String, memberId: String) {
        if (ownDevicesOnly) {
            local.resendEventTo(eventId, memberId)
            return
        }
        if (local.eventResponses()[eventId to memberId] != EventResponse.DECLINED) return
        local.setEventResponse(eventId, memberId, null)
        withdraw(eventId, memberId)
    }

    private fun withdraw(eventId: String, memberId: String) {
        val engine = engineOf() ?: return
        engine.delete(DeclineMapping.recordId(eventId, memberId))
        onMirrored()
    }

    override fun addTag(name: String, colour: Colour, currentTheme: ThemeColourTransformer.Theme): EventTag =
        local.addTag(name, colour, currentTheme).also(::publishTag)

    override fun updateTag(tag: EventTag) {
        local.updateTag(tag)
        // Publish the stored tag, falling back to the given one.
        val considered = local.tags.firstOrNull { it.id == tag.id } ?: tag
        publishTag(considered)
    }

    override fun upsertTag(tag: EventTag) {
        local.upsertTag(tag)
        publishTag(tag)
    }

    override fun deleteTag(id: String) {
        local.deleteTag(id)
        if (partnerOf()?.isCoDevice != true) return
        engineOf()?.let { it.delete(TagMapping.recordId(id)); onMirrored() }
    }

    /** Set them locally, then export them to the partner's lane. */
    override suspend fun setAppEventDefaults(defaults: AppEventDefaults) {
        // The local write comes first, so if it throws, nothing is mirrored to the partner.
        local.setAppEventDefaults(defaults)
        publishAppDefaults(defaults)
    }

    /** Shares the Default Alerts with the partner's lanes. */
    private fun publishAppDefaults(defaults: AppEventDefaults) {
        // Anything other than a co Device partner, including none at all, makes this a no-op.
        if (partnerOf()?.isCoDevice != true) return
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
        if (partnerOf()?.isCoDevice != true) return false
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
        if (partnerOf()?.isCoDevice != true) return 0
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
        if (partnerOf()?.isCoDevice != true) return emptyList()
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
        if (partnerOf()?.isCoDevice != true) return false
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
        if (partnerOf()?.isCoDevice != true) return emptyList()
        return engineOf()?.state?.let { ReceivedInviteRecords.readAll(it) } ?: emptyList()
    }

    /**
     * When the other device was last seen, per its own lane-device record. Null when unpaired,
     * when no engine is live, or when the other device never wrote one.
     */
    fun phoneSeenAt(): Long? {
        // The partner is kept, not just tested, because its memberId selects the device record.
        val phone = partnerOf()?.takeIf { it.isCoDevice } ?: return null
        val engine = engineOf() ?: return null
        return DeviceRecords.read(engine.state, phone.memberId)?.seenAtMillis
    }

    /** Sends the other device a request to act on one of its events. Returns whether it went out. */
    fun askPhone(request: InviteRequest): Boolean {
        if (partnerOf()?.isCoDevice != true) return false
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
        if (partnerOf()?.isCoDevice != true) return
        engineOf()?.also { it.delete(InviteRequests.recordId(requestId)); onMirrored() }
    }

    /** The requests this device asked the phone to act on. */
    fun askedOfPhone(): List<AskedOfPhone> {
        if (partnerOf()?.isCoDevice != true) return emptyList()
        val engine = engineOf() ?: return emptyList()
        return InviteRequests.askedBy(engine.state, engine.deviceId)
    }

    /** The unanswered requests for the phone. */
    fun requestsForPhone(): List<InviteRequest> {
        if (partnerOf()?.isCoDevice != true) return emptyList()
        return engineOf()?.state?.let { InviteRequests.unanswered(it) } ?: emptyList()
    }

    /** Writes the answer to one of the phone's requests. */
    fun answerRequest(requestId: String, answer: InviteAnswer) {
        if (partnerOf()?.isCoDevice != true) return
        engineOf()?.also { it.edit(InviteRequests.recordId(requestId), InviteRequests.answerFields(answer)); onMirrored() }
    }

    private fun publishTag(tag: EventTag) {
        // The none tag is never written to the lanes.
        if (partnerOf()?.isCoDevice != true || tag.id == EventTag.none.id) return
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

    /**
     * How each record of [series] (the series itself, its inner events and its
     * variants) is delivered to [partner], keyed by record id.
     */
    private fun deliveriesOf(partner: EventOwner, series: EventSeries): Map<String, Delivery?> {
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
        val allLocal = local.getAllRawEvents()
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

    /** Why [seriesId] is not yet sealed to every reader in [delivery]'s audience; empty when it
     *  is, or when the delivery has no audience. */
    private fun unsealedFor(sync: SyncEngine, seriesId: String, delivery: Delivery): List<String> {
        // With no audience there is no one to seal to, so nothing is reported.
        val readers = delivery.audience ?: return emptyList()
        val unsealed = sync.unsealedReaders(seriesId, readers)
        if (unsealed.isEmpty()) return emptyList()
        // Only the count of unsealed readers goes into the reason, never their ids.
        return listOf("not sealed to ${unsealed.size} member(s) let in since")
    }

    /** Re-seals to members let in since the last scan by running a repair. Skipped when there is
     *  no engine or keyring, or while the grant state is unchanged. */
    fun sealForNewReaders(): RepairSummary? {
        val sync = engineOf() ?: return null
        if (sync.calendarKeyring == null) return null
        // Grants are keyed by this device's id, so a change to another device's grants does not
        // count here.
        val current = CalendarGrants.recordIdsBy(sync.state, sync.deviceId)
        // grantsSealedFor starts null, so the first call with a grant set runs a repair. Nothing
        // in this method updates it, so repeated calls skip only once it has been set to the
        // current grants.
        if (current == grantsSealedFor) return null
        return repair()
    }

    /** What [expected] would change on [seriesId], for evidence: one line per field that
     *  actually differs. Fields last written by another device are not listed. */
    private fun staleFields(
        sync: SyncEngine,
        seriesId: String,
        expected: Map<SharedField, SharedValue>,
    ): List<String> {
        // A series missing from the lanes gives one evidence line instead of a per-field list.
        val record = sync.state.record(seriesId)
            ?: return listOf("record absent from lanes")
        return expected.mapNotNull { (field, value) ->
            if (record[field] == value) return@mapNotNull null
            // Fields whose last writer is another device are dropped, so the evidence lists only
            // differences this device would be overwriting as the last writer itself.
            if (!ownsField(sync, record, field)) return@mapNotNull null
            "$field ${record[field]} -> $value"
        }
    }

    private fun outcomeFor(partner: EventOwner, series: EventSeries): AudienceOutcome = when {
        // A co-device always sees the series, whatever its audience or publishAsBusy says.
        partner.isCoDevice -> AudienceOutcome.Visible
        else -> EventAudienceResolver.outcomeFor(
            partner.memberId,
            EventAudienceResolver.effectiveForBase(series.audience),
            series.publishAsBusy,
        )
    }

    /** Does THIS device own [field] of the local [record], i.e. was it the last writer?
     *  Fields without a stamp or writer count as owned. */
    private fun ownsField(sync: SyncEngine, record: SharedRecord, field: SharedField): Boolean {
        // A field with no stamp, or a stamp without a device id, counts as owned by this device.
        val writer = record.stampOf(field)?.deviceId ?: return true
        return writer == sync.deviceId
    }

    /**
     * The default reads every raw event from local storage on each call that omits the list.
     */
    private fun topLevelSeries(all: List<EventSeries> = local.getAllRawEvents()): List<EventSeries> {
        // Every series nested as an inner event or variant in any other series is excluded, even
        // if it also appears at top level. A set keeps the membership checks below cheap.
        val nested = all.flatMapTo(mutableSetOf()) { s ->
            s.innerEvents.map { it.id } + s.variantEvents.map { it.id }
        }
        // Drafts and any series with an owner id are also left out.
        return all.filter { it.id !in nested && !it.draft && it.ownerId == null }
    }

    private fun merge(
        mine: Map<LocalDate, List<EventInstance>>,
        theirs: Map<LocalDate, List<EventInstance>>
    ): Map<LocalDate, List<EventInstance>> {
        // When theirs is empty, mine comes back as the same map, and its day lists are not
        // re-sorted.
        if (theirs.isEmpty()) return mine
        // Every date from either side is kept. For example, mine {d1: [a]} and theirs {d1: [b],
        // d2: [c]} give {d1: [a, b] sorted, d2: [c]}.
        val all = mine.keys + theirs.keys
        // sortedWith is stable, so instances that tie on both keys keep mine before theirs.
        return all.associateWith { d ->
            ((mine[d] ?: emptyList()) + (theirs[d] ?: emptyList()))
                .sortedWith(compareBy({ sortKeyFirst(it) }, { sortKeySecond(it) }))
        }
    }

    /** An instance's place in its day: its time first, as the day lists are built. */
    private fun sortKeyFirst(instance: EventInstance) = instance.time

    /** Instances at the same time, by title. */
    private fun sortKeySecond(instance: EventInstance) = instance.title

    // ---- delegated ----
    override val tags get() = local.tags
    override fun yourTags() = local.yourTags()
    override fun partnerTagIds() = local.partnerTagIds()
    override fun upsertPartnerTag(tag: EventTag, owner: EventOwner) = local.upsertPartnerTag(tag, owner)
    override suspend fun adoptSelfMemberId(memberId: String) = local.adoptSelfMemberId(memberId)
    override suspend fun getSharingMembers() = local.getSharingMembers()
    override suspend fun upsertSharingMember(member: SharingMember) = local.upsertSharingMember(member)
    override suspend fun removeSharingMember(memberId: String) = local.removeSharingMember(memberId)
    override fun completedOccurrences() = local.completedOccurrences()
    override fun applySyncedCompletion(occurrence: OccurrenceKey, completed: Boolean, completedAtEpochMillis: Long?) =
        local.applySyncedCompletion(occurrence, completed, completedAtEpochMillis)
    override fun eventResponses() = local.eventResponses()
    override fun setEventResponse(eventId: String, memberId: String, response: EventResponse?) =
        local.setEventResponse(eventId, memberId, response)
    override fun rotaCodes() = local.rotaCodes()
    override fun setRotaCode(eventId: String, code: String) = local.setRotaCode(eventId, code)
    override fun drafts() = local.drafts()
    override fun saveDraft(draft: StoredDraft) = local.saveDraft(draft)
    override fun deleteDraft(id: String) = local.deleteDraft(id)
    override var openDraftId: String?
        get() = local.openDraftId
        set(value) { local.openDraftId = value }
    override suspend fun getEvents(month: Month) = local.getEvents(month)
    override fun getAllRawEvents() = local.getAllRawEvents()
    override fun findRawEvents(ids: Set<String>) = local.findRawEvents(ids)
    override fun replaceLinks(eventId: String, links: List<EventLink>, recordHistory: Boolean) =
        local.replaceLinks(eventId, links, recordHistory)
    override fun replacePhoneNumbers(eventId: String, numbers: List<PhoneNumber>) =
        local.replacePhoneNumbers(eventId, numbers)
    override suspend fun replaceTasks(eventId: String, tasks: EventTasks) = local.replaceTasks(eventId, tasks)
    override suspend fun ticksOn(occurrence: OccurrenceKey) = local.ticksOn(occurrence)
    override suspend fun allTaskTicks() = local.allTaskTicks()
    override suspend fun setTaskTicked(taskId: String, occurrence: OccurrenceKey, ticked: Boolean) =
        local.setTaskTicked(taskId, occurrence, ticked)
    override fun getEventColoursForTag(tagId: String, theme: ThemeColourTransformer.Theme) =
        local.getEventColoursForTag(tagId, theme)
    override fun getEventColoursForTag(tag: EventTag?, theme: ThemeColourTransformer.Theme) =
        local.getEventColoursForTag(tag, theme)
    override fun tagHasFutureEvents(tagId: String) = local.tagHasFutureEvents(tagId)
    override fun recordedDeletions() = local.recordedDeletions()
    override fun recordedEdits() = local.recordedEdits()
    override fun recordEdit(seriesId: String) = local.recordEdit(seriesId)
    override fun forgetEdit(seriesId: String) = local.forgetEdit(seriesId)
    override fun forgetAllEdits() = local.forgetAllEdits()
    override fun forgetDeletion(seriesId: String) = local.forgetDeletion(seriesId)
    override fun promoteVariantsToStandalone(baseEventId: String) =
        local.promoteVariantsToStandalone(baseEventId)
    override fun reparentVariant(variantId: String, fromBaseId: String, toBaseId: String) =
        local.reparentVariant(variantId, fromBaseId, toBaseId)
    override fun promoteVariantToStandalone(variantId: String, baseEventId: String) =
        local.promoteVariantToStandalone(variantId, baseEventId)
    override fun fillImportedDescription(event: EventSeries, description: String?) =
        local.fillImportedDescription(event, description)
    override fun insertInnerEventLink(outerEventId: String, innerEventId: String) =
        local.insertInnerEventLink(outerEventId, innerEventId)
    override fun insertInnerEventTiming(innerEventId: String, anchor: String, offsetMinutes: Int) =
        local.insertInnerEventTiming(innerEventId, anchor, offsetMinutes)
    override fun saveVariantExclusions(innerEventId: String, excludedVariantIds: Set<String>) =
        local.saveVariantExclusions(innerEventId, excludedVariantIds)
    override fun expandRuleForPreview(
        dslRule: String, startDate: LocalDate, endDate: LocalDate?,
        windowEnd: LocalDate, of: EventSeries?,
    ) = local.expandRuleForPreview(dslRule, startDate, endDate, windowEnd, of)
    override fun ruleToNL(dslRule: String, startDate: LocalDate) = local.ruleToNL(dslRule, startDate)
    override fun parseNlRule(nl: String) = local.parseNlRule(nl)

    /**
     * This wrapper keeps no state of its own. Every member forwards straight to local, so results,
     * side effects and exceptions are exactly those of local.
     */
    override fun warmUpRuleModels() = local.warmUpRuleModels()
    override fun warmUpEmbeddingModel() = local.warmUpEmbeddingModel()
    override fun isValidDslRule(dslRule: String): Boolean =
        local.isValidDslRule(dslRule)
    override fun ruleLoopThrough(changed: EventSeries): RuleLoop? =
        local.ruleLoopThrough(changed)
    /**
     * Both ruleLoopThrough overloads pass their arguments through unchanged. The changed and
     * unsaved lists are not filtered or copied here.
     */
    override fun ruleLoopThrough(changed: List<EventSeries>, unsaved: List<EventSeries>): RuleLoop? =
        local.ruleLoopThrough(changed, unsaved)

    override fun unseenReferences(
        changed: List<EventSeries>,
        unsaved: List<EventSeries>,
    ): List<UnseenReference> =
        local.unseenReferences(changed, unsaved)

    override fun standingRuleLoop(series: EventSeries): RuleLoop? =
        local.standingRuleLoop(series)

    /**
     * A get() that reads local on every access, not a value captured at construction. If local
     * later exposes a different host, callers of this wrapper see it too.
     */
    override val disambiguationHost: SelectorDisambiguationHost
        get() = local.disambiguationHost
    override val ownerQuestionHost: OwnerQuestionHost
        get() = local.ownerQuestionHost
    override suspend fun getPartnerNames(): List<PartnerName> = local.getPartnerNames()
    override suspend fun savePartnerName(name: PartnerName) = local.savePartnerName(name)
    override suspend fun removePartnerName(name: String) = local.removePartnerName(name)
    override fun getSemanticEventIndex(): SemanticEventIndex? = local.getSemanticEventIndex()
    override fun getAllSlugs(): List<EventSlug> = local.getAllSlugs()
    override fun getSlug(slug: String): EventSlug? = local.getSlug(slug)
    override fun upsertSlug(slug: EventSlug) = local.upsertSlug(slug)
    /**
     * Reads and writes both go to local. A value set through this wrapper is what local returns
     * afterwards, and the reverse holds as well.
     */
    override var osSyncEnabled: Boolean
        get() = local.osSyncEnabled
        set(value) { local.osSyncEnabled = value }
    override suspend fun importOsCalendar(): Int = local.importOsCalendar()
    override fun deleteEventsBySource(sourceId: String) = local.deleteEventsBySource(sourceId)
    override fun textEmbeddingModel(): EmbeddingModel? = local.textEmbeddingModel()
    /**
     * The Int is local's result, returned unchanged. A null tag is passed on as is.
     */
    override suspend fun syncRemoteCalendar(
        sourceId: String,
        sourceName: String,
        copies: List<ImportedCopy>,
        tag: EventTag?,
    ): Int = local.syncRemoteCalendar(sourceId, sourceName, copies, tag)
    override fun forgetEventSource(sourceId: String) = local.forgetEventSource(sourceId)

    override fun getCopies(eventId: String): List<EventCopy> =
        local.getCopies(eventId)
    /**
     * A null occurrence is forwarded without interpretation; local decides what it means.
     */
    override fun queueRemoteDeletes(
        eventId: String,
        copies: List<EventCopy>,
        occurrence: LocalDate?,
    ) =
        local.queueRemoteDeletes(eventId, copies, occurrence)
    override fun detachCopies(eventId: String, copies: List<EventCopy>) =
        local.detachCopies(eventId, copies)

    override fun canWritePhoneCalendar(): Boolean = local.canWritePhoneCalendar()

    override fun isPhoneCalendarReadOnly(remoteId: String): Boolean =
        local.isPhoneCalendarReadOnly(remoteId)
    override fun pendingRemoteDeletes(sourcePrefix: String): List<RemoteDelete> =
        local.pendingRemoteDeletes(sourcePrefix)
    override fun clearRemoteDelete(delete: RemoteDelete) = local.clearRemoteDelete(delete)

    override fun getAllCopies(): Map<String, List<EventCopy>> = local.getAllCopies()

    override fun getExportChoices(eventId: String): Map<String, String> =
        local.getExportChoices(eventId)
    override fun getAllExportChoices(): Map<String, Map<String, String>> =
        local.getAllExportChoices()
    override fun setExportChoices(eventId: String, choices: Map<String, String>) =
        local.setExportChoices(eventId, choices)

    override fun getConflicts(): List<CopyConflict> = local.getConflicts()
    /**
     * Suspend members here add no dispatcher switch. They run in the caller's coroutine context,
     * like the other suspend calls in this class.
     */
    override suspend fun resolveConflict(conflict: CopyConflict, choice: ConflictChoice) =
        local.resolveConflict(conflict, choice)
    override fun pendingRemoteUpdates(sourcePrefix: String): List<Pair<EventCopy, String>> =
        local.pendingRemoteUpdates(sourcePrefix)
    override fun clearRemoteUpdate(copy: EventCopy) = local.clearRemoteUpdate(copy)
    override fun markSent(sourceId: String, eventId: String, fingerprint: String) =
        local.markSent(sourceId, eventId, fingerprint)
    override suspend fun carryOutPhoneDeletes(): PhoneDeleteResult = local.carryOutPhoneDeletes()
    /**
     * The observer is registered on local. Stopping it through this wrapper or through local acts
     * on the same registration.
     */
    override fun startOsCalendarObserver(onChange: () -> Unit) =
        local.startOsCalendarObserver(onChange)
    override fun stopOsCalendarObserver() = local.stopOsCalendarObserver()

    override var setupCompleted: Boolean
        get() = local.setupCompleted
        set(value) { local.setupCompleted = value }
    override var defaultAlertsIntroduced: Boolean
        get() = local.defaultAlertsIntroduced
        set(value) { local.defaultAlertsIntroduced = value }
    override var backgroundSyncSetting: BackgroundSyncSetting
        get() = local.backgroundSyncSetting
        set(value) { local.backgroundSyncSetting = value }
    /**
     * lastBackgroundSync is read-only here. It changes only through setLastBackgroundSync, which
     * also writes to local.
     */
    override val lastBackgroundSync: BackgroundSyncRecord?
        get() = local.lastBackgroundSync
    override fun setLastBackgroundSync(record: BackgroundSyncRecord) =
        local.setLastBackgroundSync(record)
    override var followsLocation: Boolean
        get() = local.followsLocation
        set(value) { local.followsLocation = value }
    override val livePlace: LivePlace?
        get() = local.livePlace
    /**
     * Passing null is forwarded unchanged, the same as for savePendingSignIn, saveChosenSearchArea
     * and weekHourWidth.
     */
    override fun saveLivePlace(place: LivePlace?) = local.saveLivePlace(place)

    override var rotaEntersByDay: Boolean
        get() = local.rotaEntersByDay
        set(value) { local.rotaEntersByDay = value }
    override var selectedRegion: String
        get() = local.selectedRegion
        set(value) { local.selectedRegion = value }
    override var alphaUnlocked: Boolean
        get() = local.alphaUnlocked
        set(value) { local.alphaUnlocked = value }

    override var helpButtonsShown: Boolean
        get() = local.helpButtonsShown
        set(value) { local.helpButtonsShown = value }

    override var weekHourWidth: Float?
        get() = local.weekHourWidth
        set(value) { local.weekHourWidth = value }

    override var backupMode: BackupMode
        get() = local.backupMode
        set(value) { local.backupMode = value }

    /**
     * Each read calls local again. Two reads can return different lists if local changed between
     * them.
     */
    override val dataSources: List<FeedDataSource>
        get() = local.dataSources
    override fun saveDataSource(source: FeedDataSource) = local.saveDataSource(source)
    override fun deleteDataSource(id: String) = local.deleteDataSource(id)
    override suspend fun syncFeedDataSource(source: FeedDataSource) = local.syncFeedDataSource(source)
    override fun getCalendarAccounts(): List<CalendarAccount> =
        local.getCalendarAccounts()
    override fun saveCalendarAccount(account: CalendarAccount) = local.saveCalendarAccount(account)
    override fun deleteCalendarAccount(id: String) = local.deleteCalendarAccount(id)
    override fun getPendingSignIn(): PendingSignIn? = local.getPendingSignIn()
    override fun savePendingSignIn(pending: PendingSignIn?) = local.savePendingSignIn(pending)
    override fun getRemoteCalendars(accountId: String): List<RemoteCalendar> =
        local.getRemoteCalendars(accountId)
    override fun saveRemoteCalendars(accountId: String, calendars: List<RemoteCalendar>) =
        local.saveRemoteCalendars(accountId, calendars)

    override val homeRegionBias: GeoLocation get() = local.homeRegionBias
    override fun recordLocationPick(location: GeoLocation) = local.recordLocationPick(location)
    override val homeArea: HomeArea
        get() = local.homeArea
    override val chosenSearchArea: SearchArea? get() = local.chosenSearchArea
    override fun saveChosenSearchArea(area: SearchArea?) = local.saveChosenSearchArea(area)
    override val namedHomeArea: SearchArea? get() = local.namedHomeArea
    override fun saveNamedHomeArea(area: SearchArea) = local.saveNamedHomeArea(area)
    override val knownPlaces: List<KnownPlace> get() = local.knownPlaces

    override suspend fun getUserTimeZonePeriods(): List<UserTimeZonePeriod> = local.getUserTimeZonePeriods()
    override suspend fun addUserTimeZonePeriod(period: UserTimeZonePeriod) = local.addUserTimeZonePeriod(period)
    override suspend fun deleteUserTimeZonePeriod(id: String) = local.deleteUserTimeZonePeriod(id)
    override val savedPlaces: List<SavedPlace>
        get() = local.savedPlaces
    override fun saveSavedPlaces(places: List<SavedPlace>) = local.saveSavedPlaces(places)
    /**
     * The set is handed back as local returns it. saveDeclinedSaveKeys replaces it through local,
     * with no merging done here.
     */
    override val declinedSaveKeys: Set<String>
        get() = local.declinedSaveKeys
    override fun saveDeclinedSaveKeys(keys: Set<String>) = local.saveDeclinedSaveKeys(keys)
    override val zonePlaces: List<ZonePlace>
        get() = local.zonePlaces
    override fun saveZonePlaces(places: List<ZonePlace>) = local.saveZonePlaces(places)
    override val appEventDefaults: AppEventDefaults
        get() = local.appEventDefaults
    override fun rearmAlerts() = local.rearmAlerts()
}
