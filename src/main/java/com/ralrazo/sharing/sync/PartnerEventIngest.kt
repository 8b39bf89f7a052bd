package com.ralrazo.sharing.sync

import com.ralrazo.data.EventRepository
import com.ralrazo.data.location.Location
import com.ralrazo.models.EventOwner
import com.ralrazo.models.EventRelation
import com.ralrazo.models.EventResponse
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.models.OccurrenceKey
import com.ralrazo.models.ViewVisibility
import com.ralrazo.models.toSlug
import com.ralrazo.sharing.SharingLog
import com.ralrazo.sharing.sync.models.SharedAlert
import com.ralrazo.sharing.sync.models.SharedField
import com.ralrazo.sharing.sync.models.SharedValue

/**
 * Writes everything which arrived from another calendar: events, tags,
 * completions and declines.
 *
 * Each incoming event's version token is remembered in the applied versions
 * map the caller passes in, so an event is written when it arrives and again
 * only once its version moves.
 */
internal object PartnerEventIngest {

    /**
     * Writes every visible event from [state], stamped with its [EventOwner].
     *
     * For a co device everything in the state is written as it is. For
     * another person's calendar, hidden records are written as busy slots.
     *
     * [ownerOf] resolves which calendar a synced record belongs to, falling
     * back to [owner], and [memberIds] are the member ids whose tombstoned
     * events may be removed.
     *
     * Returns what the pass did, for the report.
     */
    fun ingest(
        state: SyncState,
        owner: EventOwner,
        repository: EventRepository,
        ownIds: Set<String> = emptySet(),
        appliedVersions: MutableMap<String, String> = mutableMapOf(),
        newEventDefaults: (EventSeries) -> EventSeries = { it },
        ownerOf: (String) -> EventOwner? = { null },
        memberIds: Set<String> = emptySet(),
    ): IngestSummary {
        val whose: (EventSeries) -> EventOwner = { series -> ownerOf(series.id) ?: owner }
        val visible = EventSeriesMapping.rebuildAll(state)
        // Hidden records reach another person's calendar only as busy slots.
        val busy = if (owner.isCoDevice) {
            emptyList()
        } else {
            // Hidden records that busySeries cannot turn into a slot are dropped.
            state.baseRecords().filter { it.isHidden }.mapNotNull(PartnerEvents::busySeries)
        }
        // This device's own events coming back in the state are never written over.
        val incoming = (visible + busy).filterNot { it.id in ownIds }
        // Tags are grouped by author so each partner's tags are upserted under that partner.
        val tags = incoming.groupBy(whose).entries.sumOf { (author, theirs) ->
            writeTags(theirs, author, repository)
        } + writeTagLibrary(state, owner, repository)
        val news = mutableSetOf<String>()
        val arrived = writeEvents(incoming, whose, owner, repository, state, appliedVersions, newEventDefaults, news)
        // Only events actually written can be announced, since news is filled only on a successful
        // write.
        val announced = arrived.filter { it.id in news }
        val titles = announced.map { it.title }
        // The owner's own member id is always added, so a partner's tombstones remove that
        // partner's events even when memberIds is empty.
        val removed = removeTombstoned(state, owner, repository, memberIds + owner.memberId)
        val completions = writeCompletions(state, owner, repository)
        val declines = writeDeclines(state, repository)
        return IngestSummary(
            arrived.size,
            removed,
            tags,
            titles,
            completions,
            declines,
            announced.map { it.id },
        ).also {
            SharingLog.d(
                "Ingest: state carries ${visible.size} visible + ${busy.size} busy series (${ownIds.size} mine); " +
                    "wrote ${it.written}, removed ${it.removed}, tags ${it.tags}",
                "in",
            )
        }
    }

    /**
     * Clears every event [owner] wrote, and the tags only those events used.
     */
    fun purge(owner: EventOwner, repository: EventRepository): IngestSummary =
        purgeWhere(owner.displayName, repository) { it.ownerId == owner.memberId }

    /**
     * Clears every event which arrived from any other member.
     */
    fun purgeEveryone(repository: EventRepository): IngestSummary =
        purgeWhere("every other member", repository) { it.ownerId != null }

    private fun purgeWhere(
        whose: String,
        repository: EventRepository,
        isTheirs: (EventSeries) -> Boolean,
    ): IngestSummary {
        // Read before any delete so the tag ids of every event removed can still be gathered.
        val theirs = repository.getAllRawEvents().filter(isTheirs)
        // The tags their events use, gathered before the events go.
        val theirTagIds = theirs.flatMapTo(mutableSetOf()) { series ->
            series.allTagsIncludingChildren().map { it.id }
        }
        for (series in theirs) {
            // One failed delete is logged and the rest still go.
            runCatching { repository.deleteEvent(series.startDate, series.id) }
                .onFailure { SharingLog.e("Purge: could not remove '${series.title}'", it) }
        }

        // Only the tags nothing left here still uses are removed.
        val stillUsed = repository.getAllRawEvents()
            .flatMapTo(mutableSetOf()) { series -> series.allTagsIncludingChildren().map { it.id } }
        // Tags still used by any remaining event, including one whose delete failed, are kept.
        val orphaned = theirTagIds - stillUsed
        for (tagId in orphaned) {
            runCatching { repository.deleteTag(tagId) }
                .onFailure { SharingLog.e("Purge: could not remove tag $tagId", it) }
        }
        SharingLog.d("Purge: removed ${theirs.size} events and ${orphaned.size} tags for $whose")
        return IngestSummary(written = 0, removed = theirs.size, tags = orphaned.size)
    }

    /**
     * Brings over every tag the incoming events use.
     *
     * For a partner every tag is upserted as theirs, and the count is of the
     * ones which differ from what is stored. For a co device only the tags
     * which would change are written.
     */
    private fun writeTags(incoming: List<EventSeries>, owner: EventOwner, repository: EventRepository): Int {
        val existing = repository.tags.associateBy(EventTag::id)
        val distinct = incoming.flatMap { it.allTagsIncludingChildren() }.distinctBy(EventTag::id)
        // "No tag" is synthetic and is never written.
        val partnerTags = distinct.filterNot { it == EventTag.none }

        if (!owner.isCoDevice) {
            for (tag in partnerTags) repository.upsertPartnerTag(tag, owner)
            // Counted against the tags read before the upserts: new tags and tags that differ in
            // any way. Every tag is upserted regardless.
            return partnerTags.count { existing[it.id] != it }
        }

        val changed = partnerTags.mapNotNull { incoming ->
            mergedTag(existing[incoming.id], incoming)
        }
        for (tag in changed) repository.upsertTag(tag)
        return changed.size
    }

    /** The stored tag with the incoming name and colours, or null when that changes nothing; a tag not stored yet is taken as it is. */
    private fun mergedTag(stored: EventTag?, incoming: EventTag): EventTag? {
        if (stored == null) return incoming
        // The stored tag keeps its own id.
        val merged = stored.copy(
            name = incoming.name,
            lightModeColour = incoming.lightModeColour,
            darkModeColour = incoming.darkModeColour,
            colourLightDark = incoming.colourLightDark,
        )
        return merged.takeIf { it != stored }
    }

    /**
     * Ticks this account's occurrences which the other device has ticked, and
     * unticks those whose completion record was tombstoned. Co devices only.
     */
    private fun writeCompletions(state: SyncState, owner: EventOwner, repository: EventRepository): Int {
        if (!owner.isCoDevice) return 0
        val recorded = repository.completedOccurrences()
        val theirs = state.completionRecords()
            .mapNotNull { CompletionMapping.occurrence(it.seriesId) }
            .map { (id, at) -> OccurrenceKey(id, at) }
            .toSet()

        // A tombstoned completion is unticked only if it is ticked here and the state does not
        // carry it again; an occurrence both carried and tombstoned stays ticked.
        val erased = state.tombstonedIds()
            .mapNotNull(CompletionMapping::occurrence)
            .map { (id, at) -> OccurrenceKey(id, at) }
            .filter { it in recorded && it !in theirs }
        val granted = theirs - recorded
        for (occurrence in granted) {
            // The completion time is read from the occurrence's own completion record in the
            // state.
            val completedAt = CompletionMapping.completedAt(
                state.record(CompletionMapping.recordId(occurrence.eventId, occurrence.at)),
            )
            repository.applySyncedCompletion(occurrence, true, completedAt)
        }
        for (occurrence in erased) {
            repository.applySyncedCompletion(occurrence, false)
        }
        return granted.size + erased.size
    }

    /**
     * Applies the declines in the state, and withdraws the ones whose record
     * was tombstoned, by the same logic as [writeCompletions].
     */
    private fun writeDeclines(state: SyncState, repository: EventRepository): Int {
        val local = repository.eventResponses()
        val theirs = state.declineRecords()
            .mapNotNull { DeclineMapping.decline(it.seriesId) }
            .toSet()

        // Declines already recorded here are skipped, so they are neither rewritten nor counted.
        val granted = theirs.filter { local[it] != EventResponse.DECLINED }
        // A tombstoned decline which is not carried again is withdrawn.
        val erased = state.tombstonedIds()
            .mapNotNull(DeclineMapping::decline)
            .filter { it !in theirs && local[it] == EventResponse.DECLINED }

        for ((eventId, memberId) in granted) {
            repository.setEventResponse(eventId, memberId, EventResponse.DECLINED)
        }
        for ((eventId, memberId) in erased) {
            repository.setEventResponse(eventId, memberId, null)
        }
        return granted.size + erased.size
    }

    /**
     * Backfills the tag library from the tag records in the sync state, and
     * deletes the tombstoned tags, for co devices only.
     */
    private fun writeTagLibrary(state: SyncState, owner: EventOwner, repository: EventRepository): Int {
        if (!owner.isCoDevice) return 0
        val existing = repository.tags.associateBy { it.id }
        var changed = 0
        for (record in state.tagRecords()) {
            val tag = TagMapping.rebuild(record) ?: continue
            // A tag not stored yet, or whose mapped fields differ from the stored one, is
            // upserted.
            if (existing[tag.id].let { it != null && TagMapping.fields(it) == TagMapping.fields(tag) }) continue
            repository.upsertTag(tag)
            changed++
        }
        for (id in state.tombstonedIds().mapNotNull(TagMapping::tagId)) {
            // Checked against the tags read before this pass, so a tombstoned id not stored here
            // is neither deleted nor counted.
            if (id in existing) {
                repository.deleteTag(id)
                changed++
            }
        }
        return changed
    }

    private fun writeEvents(
        incoming: List<EventSeries>,
        whose: (EventSeries) -> EventOwner,
        owner: EventOwner,
        repository: EventRepository,
        state: SyncState,
        appliedVersions: MutableMap<String, String>,
        newEventDefaults: (EventSeries) -> EventSeries,
        news: MutableSet<String>,
    ): List<EventSeries> {
        val written = mutableListOf<EventSeries>()
        // What this device holds, read the first time it is needed.
        val existing = lazy { storedSeriesById(repository) }
        // Local fields are merged only from this account's own store for a co device; a partner's
        // event is written as it arrives.
        val stored = lazy { if (owner.isCoDevice) existing.value else emptyMap() }
        for (incoming in incoming) {
            val version = incoming.versionOf(state)
            // The caller keeps appliedVersions across passes, so an event whose joined version
            // string is unchanged since its last write, or since it was last found already held,
            // is skipped without reading the repository.
            if (appliedVersions[incoming.id] == version) continue

            // The owner this event will read as.
            val author = whose(incoming)

            val merged = mergedOnto(
                incoming.ownedBy(author),
                stored = stored.value,
                carriesAlerts = { state.record(it)?.alerts(SharedField.ALERTS) != null },
                carriesCoDeviceFields = { CoDeviceFields.carried(state.record(it)) },
            )
            // An event new from a co device gets this account's defaults.
            val item = if (owner.isCoDevice && incoming.id !in stored.value) newEventDefaults(merged) else merged
            // Compared against what is here now rather than the version seen before.
            val before = existing.value[incoming.id]
            if (before != null && alreadyHolds(before, item)) {
                if (appliedVersions[incoming.id] != null) {
                    SharingLog.d(
                        "Ingest: '${item.title}' sent again unchanged (${newerWrites(appliedVersions[incoming.id], version)})",
                        "in",
                    )
                }
                // Recorded even though nothing is written, so the next pass skips this event at
                // the version check instead of comparing it again.
                appliedVersions[incoming.id] = version
                continue
            }
            before?.let { had ->
                SharingLog.w(
                    "Ingest: '${item.title}' differs in ${differences(had, item)}; rewritten (${newerWrites(appliedVersions[incoming.id], version)})",
                    "in",
                    item = item.id,
                )
            }
            runCatching { item.writeWithChildren(author, repository) }
                .onSuccess {
                    written.add(item)
                    // Announced when it is new here or would be drawn differently.
                    if (before == null || before.showsDifferently(item)) news.add(item.id)
                    // The version is recorded only after a successful write; after a failure the
                    // next pass sees a different version and tries again.
                    appliedVersions[incoming.id] = version
                    SharingTrace.ingested(incoming.id)
                    SharingLog.d("Ingest: wrote '${item.title}'", "in", item = item)
                }
                .onFailure { SharingLog.e("Ingest: could not write '${incoming.title}'", it, "in", item = item) }
        }
        return written
    }

    /**
     * Writes [this] together with its children, children first and the root
     * last.
     */
    private fun EventSeries.writeWithChildren(owner: EventOwner, repository: EventRepository) {
        // A child that fails to write throws before the root is upserted, so the root never lands
        // without all of its children.
        for (child in children()) {
            repository.upsertEvent(child.ownedBy(owner).followingListsOf(this))
        }
        repository.upsertEvent(this)
    }

    /**
     * Takes the onCalendarOf and editableBy lists from [base], leaving every
     * other field as it is.
     */
    private fun EventSeries.followingListsOf(base: EventSeries): EventSeries = copy(
        onCalendarOf = base.onCalendarOf,
        editableBy = base.editableBy,
    )

    /**
     * Direct children only; their own children are not included.
     */
    private fun EventSeries.children(): List<EventSeries> = innerEvents.toList() + variantEvents.toList()

    /** Everything this device holds by id, direct children included. */
    private fun storedSeriesById(repository: EventRepository): Map<String, EventSeries> =
        repository.getAllRawEvents()
            .flatMap { listOf(it) + it.children() }
            .associateBy { it.id }

    /**
     * Keeps the local fields from [stored] on the root and on every child
     * which has a stored counterpart.
     */
    private fun mergedOnto(
        item: EventSeries,
        stored: Map<String, EventSeries>,
        carriesAlerts: (String) -> Boolean,
        carriesCoDeviceFields: (String) -> Boolean,
    ): EventSeries {
        // With nothing stored (always so for a partner), the stamped event and its children pass
        // through untouched; otherwise keepingLocalFields strips the children and they are added
        // back merged.
        if (stored.isEmpty()) return item
        val merged = item.keptOf(stored, carriesAlerts, carriesCoDeviceFields)
        for (child in item.innerEvents) {
            merged.addInnerEvent(child.keptOf(stored, carriesAlerts, carriesCoDeviceFields))
        }
        for (child in item.variantEvents) {
            merged.addVariantEvent(child.keptOf(stored, carriesAlerts, carriesCoDeviceFields))
        }
        return merged
    }

    private fun EventSeries.keptOf(
        stored: Map<String, EventSeries>,
        carriesAlerts: (String) -> Boolean,
        carriesCoDeviceFields: (String) -> Boolean,
    ): EventSeries = keepingLocalFields(stored[id], carriesAlerts(id), carriesCoDeviceFields(id))

    private fun EventSeries.keepingLocalFields(
        existing: EventSeries?,
        carriedAlerts: Boolean,
        carriedCoDeviceFields: Boolean,
    ): EventSeries {
        // The children are added back one by one by the caller.
        val childless = copy(innerEvents = HashSet(), variantEvents = HashSet())
        if (existing == null) return childless
        return childless.copy(
            // The written location, keeping whether I am here.
            location = location?.let { it.keepingIWillBeHere(existing.location) },
            // Alerts and the co device fields come from the record only where
            // it carries them; otherwise what is stored here is kept.
            alerts = if (carriedAlerts) alerts else existing.alerts,
            innerAnchor = if (carriedCoDeviceFields) innerAnchor else existing.innerAnchor,
            innerAnchorOffsetDays = if (carriedCoDeviceFields) innerAnchorOffsetDays else existing.innerAnchorOffsetDays,
            innerAnchorOffsetMinutes = if (carriedCoDeviceFields) innerAnchorOffsetMinutes else existing.innerAnchorOffsetMinutes,
            followsBaseAlerts = if (carriedCoDeviceFields) followsBaseAlerts else existing.followsBaseAlerts,
            disabledDefaultAlerts = if (carriedCoDeviceFields) disabledDefaultAlerts else existing.disabledDefaultAlerts,
            // The audience and busyFor are always the ones stored here.
            audience = existing.audience,
            busyFor = existing.busyFor,
            declaredTime = if (carriedCoDeviceFields) declaredTime else existing.declaredTime,
            declaredDuration = if (carriedCoDeviceFields) declaredDuration else existing.declaredDuration,
            declaredEnd = if (carriedCoDeviceFields) declaredEnd else existing.declaredEnd,
        )
    }

    /**
     * iWillBeHere is kept from the stored location when the latitude and
     * longitude are unchanged; otherwise the written location wins.
     */
    private fun Location.keepingIWillBeHere(stored: Location?): Location {
        // Latitude and longitude must match exactly. If the stored location had iWillBeHere set
        // and the written one sits at the same point, it stays set; once the point moves, the
        // written value stands.
        if (stored == null || !stored.iWillBeHere) return this
        return if (latitude == stored.latitude && longitude == stored.longitude) copy(iWillBeHere = true) else this
    }

    /**
     * Whether [stored] already holds [incoming]: the same owner, the same busy
     * flag and the same synced fields, alerts, relations and device fields.
     */
    private fun alreadyHolds(stored: EventSeries, incoming: EventSeries): Boolean =
        stored.ownerId == incoming.ownerId &&
            stored.publishAsBusy == incoming.publishAsBusy &&
            sameSyncedFields(stored, incoming)

    private fun sameSyncedFields(stored: EventSeries, incoming: EventSeries): Boolean =
        syncedFieldsOf(stored) == syncedFieldsOf(incoming) &&
            alertsOf(stored) == alertsOf(incoming) &&
            relationsOf(stored) == relationsOf(incoming) &&
            coDeviceFieldsOf(stored) == coDeviceFieldsOf(incoming)

    /**
     * Whether two views of one event could draw it differently: by their
     * synced fields or their relations.
     */
    private fun EventSeries.showsDifferently(incoming: EventSeries): Boolean =
        syncedFieldsOf(this) != syncedFieldsOf(incoming) || relationsOf(this) != relationsOf(incoming)

    /**
     * What an overwrite actually moves, record by record, for the log. A
     * record with nothing compared moved says so.
     */
    internal fun differences(stored: EventSeries, incoming: EventSeries): String {
        val was = syncedFieldsOf(stored)
        val now = syncedFieldsOf(incoming)
        // A record present on one side only compares against an empty map, so every one of its
        // fields is listed as moved.
        val lines = (was.keys + now.keys).mapNotNull { id ->
            val a = was[id].orEmpty()
            val b = now[id].orEmpty()
            val moved = (a.keys + b.keys).filter { a[it] != b[it] }.map { it.toString() }
            if (moved.isNotEmpty()) "${id.take(8)}: ${moved.joinToString()}" else null
        } + listOfNotNull(
            "alerts".takeIf { alertsOf(stored) != alertsOf(incoming) },
            "relations".takeIf { relationsOf(stored) != relationsOf(incoming) },
            "device fields".takeIf { coDeviceFieldsOf(stored) != coDeviceFieldsOf(incoming) },
        )
        // Owner and publishAsBusy are checked by alreadyHolds but are not in any of the compared
        // maps, so a difference in them alone leaves the list empty.
        return lines.joinToString("; ").ifEmpty { "nothing compared (owner or Busy only)" }
    }

    /** The device fields of the event and its children, by id. */
    private fun coDeviceFieldsOf(series: EventSeries): Map<String, Map<SharedField, SharedValue>> =
        (listOf(series) + series.children()).associate { it.id to CoDeviceFields.of(it) }

    /** The relation of the event and of each of its children, by id. */
    private fun relationsOf(series: EventSeries): Map<String, EventRelation?> =
        (listOf(series) + series.children()).associate { it.id to it.relation }

    /** The alerts of the event and of each of its children, by id. */
    private fun alertsOf(series: EventSeries): Map<String, List<SharedAlert>> =
        (listOf(series) + series.children()).associate { it.id to it.alerts.map(SharedAlert::of) }

    /** Every synced field of every record the event flattens to, by record id. */
    private fun syncedFieldsOf(series: EventSeries): Map<String, Map<SharedField, SharedValue>> =
        EventSeriesMapping.flatten(series).associate { it.seriesId to it.fields.withSlugAsStored() }

    /**
     * Fills in the slug computed from the title where the record carries
     * none, so it compares like the stored event.
     */
    private fun Map<SharedField, SharedValue>.withSlugAsStored(): Map<SharedField, SharedValue> {
        val carried = (this[SharedField.SLUG] as? SharedValue.Text)?.value
        val title = (this[SharedField.TITLE] as? SharedValue.Text)?.value
        // A slug that is missing, empty or not text is replaced by the one computed from the
        // title; with no text title the fields are left as they are.
        return if (carried.isNullOrEmpty() && title != null) {
            this + (SharedField.SLUG to SharedValue.Text(title.toSlug()))
        } else {
            this
        }
    }

    /** This event and its direct children, each stamped with [owner]. */
    private fun EventSeries.ownedBy(owner: EventOwner): EventSeries {
        // Fresh sets, so adding the stamped children never touches the sets of the incoming event.
        val head = stampedAs(owner).copy(innerEvents = HashSet(), variantEvents = HashSet())
        for (child in innerEvents) head.addInnerEvent(child.stampedAs(owner))
        for (child in variantEvents) head.addVariantEvent(child.stampedAs(owner))
        return head
    }

    /**
     * Stamps one event with who it reads as.
     *
     * A co device's events keep their visibility and carry no owner id. Every
     * other author's are stamped with their member id, made visible to all,
     * and published as busy when titled "Busy".
     */
    private fun EventSeries.stampedAs(owner: EventOwner): EventSeries {
        return copy(
            visibility = if (owner.isCoDevice) visibility else ViewVisibility.ALL_VISIBLE,
            ownerId = if (owner.isCoDevice) null else owner.memberId,
            publishAsBusy = owner.isCoDevice.not() && title == "Busy",
        )
    }

    /**
     * Deletes the stored events whose ids the state has tombstoned: for a co
     * device those without an owner, otherwise those owned by one of
     * [partnerIds]. Returns how many were attempted.
     */
    private fun removeTombstoned(
        state: SyncState,
        owner: EventOwner,
        repository: EventRepository,
        partnerIds: Set<String>,
    ): Int {
        val tombstoned = state.tombstonedIds()
        // With no tombstones the stored events are never read.
        if (tombstoned.isEmpty()) return 0

        val deleted = repository.getAllRawEvents().filter { event ->
            event.id in tombstoned && if (owner.isCoDevice) {
                event.ownerId == null
            } else {
                event.ownerId in partnerIds
            }
        }
        for (event in deleted) {
            runCatching { repository.deleteEvent(date = event.startDate, id = event.id) }
                .onSuccess {
                    SharingTrace.ingested(event.id, removed = true)
                    SharingLog.d("Ingest: removed '${event.title}' (tombstoned)", "in", item = event)
                }
                .onFailure { SharingLog.e("Ingest: could not remove '${event.title}'", it, "in", item = event) }
        }
        return deleted.size
    }

    /**
     * For the log: which ids in the version [now] moved away from [seen], and
     * from what.
     */
    internal fun newerWrites(seen: String?, now: String): String {
        if (seen == null) return "first look this process"
        // Parses "id=token" pairs. With seen "ev1=7|ch1=3" and now "ev1=8|ch1=3|ch2=1", the result
        // is "ev1 7 -> 8, ch2 new -> 1".
        val was = seen.split("|").associate { it.substringBefore("=") to it.substringAfter("=") }
        val moved = now.split("|").mapNotNull { part ->
            val id = part.substringBefore("=")
            val stamp = part.substringAfter("=")
            if (was[id] != stamp) "${id.take(8)} ${was[id] ?: "new"} -> $stamp" else null
        }
        // Only reached when the two strings differ, so an empty list means an id in seen is absent
        // from now.
        return moved.joinToString().ifEmpty { "a record gone" }
    }

    /**
     * The version an event reads as, over itself and its children: each id
     * with its version token, joined by "|".
     */
    private fun EventSeries.versionOf(state: SyncState): String {
        val ids = listOf(id) + innerEvents.map { it.id } + variantEvents.map { it.id }
        // For example, a root "ev1" at token 7 with one child "ch1" at token 3 reads
        // "ev1=7|ch1=3"; a moved child token or an added or dropped child changes the whole
        // string.
        return ids.joinToString("|") { "$it=${state.versionToken(it)}" }
    }

    /** The event's tags and those of its direct children. */
    private fun EventSeries.allTagsIncludingChildren(): List<EventTag> =
        tags + innerEvents.flatMap { it.tags } + variantEvents.flatMap { it.tags }
}
