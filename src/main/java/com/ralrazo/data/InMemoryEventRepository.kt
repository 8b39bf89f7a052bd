package com.ralrazo.data

import com.ralrazo.categories.PartnerName
import com.ralrazo.background.BackgroundSyncRecord
import com.ralrazo.background.BackgroundSyncSetting
import com.ralrazo.calendarsync.CalendarAccount
import com.ralrazo.calendarsync.RemoteCalendar
import com.ralrazo.data.location.LivePlace
import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.plusDuration
import com.ralrazo.drafts.StoredDraft
import com.ralrazo.models.AppEventDefaults
import com.ralrazo.models.DateTimeAnchor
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
import com.ralrazo.models.RecurrenceAnchor
import com.ralrazo.models.SharingMember
import com.ralrazo.models.TaskTick
import com.ralrazo.models.canAnchorToCompletion
import com.ralrazo.models.isCompletable
import com.ralrazo.models.normalisedTags
import com.ralrazo.models.repeatsWithinDay
import com.ralrazo.models.settledAgainst
import com.ralrazo.models.time
import com.ralrazo.models.withReminderTime
import com.ralrazo.sharing.sync.SyncLock
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ThemeColourTransformer
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Private to this file, so nothing outside it can read this value.
 */
private val Self = "self"

/**
 * Holds every event, tag, draft and setting in memory. Event, tag, completion, response, draft,
 * tick and member state is read and written inside locked. Slugs, accounts, remote calendars, the
 * live place and the plain settings are accessed without it.
 */
open class InMemoryEventRepository(
    seedTags: List<EventTag> = emptyList(),
    seedEvents: Map<LocalDate, List<EventSeries>>? = null
) : EventRepository {

    private val lock = SyncLock()

    /**
     * Several members call other locked members from inside locked (getAllRawEvents, upsertEvent,
     * yourTags), so the lock has to let the thread that holds it take it again.
     */
    private fun <T> locked(block: () -> T): T =
        lock.withLock(block)

    private val today: LocalDate = Clock.System.now()
        .toLocalDateTime(TimeZone.currentSystemDefault()).date

    private var tagList: List<EventTag> = seedTags

    // Tag id → ids of the members owning it; "self" marks your own tags.
    private val owners: MutableMap<String, MutableSet<String>> =
        seedTags.associateTo(LinkedHashMap()) { it.id to mutableSetOf("self") }

    private fun linkToYou(tagId: String) {
        owners.getOrPut(tagId) { mutableSetOf() } += "self"
    }

    override val tags: List<EventTag> get() = locked { tagList }

    override fun yourTags(): List<EventTag> =
        locked {
            // A tag with no owners entry is not yours.
            tagList.filter { "self" in (owners[it.id] ?: emptySet()) }
        }

    override fun partnerTagIds(): Set<String> =
        locked {
            // Keys come from owners, not tagList. An id deleted with deleteTag can still appear
            // here, because owners is never pruned.
            owners.filterValues { members ->
                members.isNotEmpty() && "self" !in members
            }.keys.toSet()
        }

    override fun upsertPartnerTag(tag: EventTag, owner: EventOwner) {
        locked {
            // Your own copy of a tag is never overwritten by a partner's, but the partner is still
            // added as an owner. A tag owned by both counts as yours and is left out of
            // partnerTagIds.
            val yours = "self" in (owners[tag.id] ?: emptySet())
            if (!yours) {
                tagList = if (tagList.any { it.id == tag.id })
                    tagList.map { if (it.id == tag.id) tag else it }
                else tagList + tag
            }
            owners.getOrPut(tag.id) { mutableSetOf() } += owner.memberId
        }
    }

    override suspend fun setOccurrenceCompleted(
        occurrence: OccurrenceKey,
        completed: Boolean,
    ) {
        // On a completion-anchored series that does not repeat within a day,
        // completing moves the stored reminder to the moment of completing and
        // stamps the previous time; un-completing restores the stamped time.
        locked {
            val original = getAllRawEvents().firstOrNull { it.id == occurrence.eventId }
                ?: return@locked
            // Non-completable kinds carry no completions.
            if (!original.kind.isCompletable) return@locked
            // Within-day repeats and completion-incompatible kinds never move their reminder.
            val chainWaiting = original.kind.canAnchorToCompletion &&
                original.recurrenceAnchor == RecurrenceAnchor.AfterCompletion &&
                !original.repeatsWithinDay
            // Completing twice without un-completing overwrites the record. On a chain-waiting
            // series the second record stamps the already-moved time, so un-completing then
            // restores that time, not the one from before the first completion.
            if (completed) {
                // Completing stamps the precise time (epoch millis).
                completions[occurrence] = Completion(
                    previousTime = if (chainWaiting) original.time else null,
                    completedAtEpochMillis = Clock.System.now().toEpochMilliseconds(),
                )
                if (chainWaiting) {
                    val now = Clock.System
                        .now()
                        .toLocalDateTime(TimeZone.currentSystemDefault())
                        .time
                    if (now != original.time) {
                        // upsertEvent records an edit and keeps the stored links, phone numbers
                        // and tasks. Any completion therefore shows up among recordedEdits.
                        upsertEvent(original.withReminderTime(now))
                    }
                }
            } else {
                val stamp = completions.remove(occurrence)
                // If there is no record, or it carries no previousTime, the reminder stays where
                // it is.
                stamp?.previousTime?.let { previous ->
                    if (previous != original.time) upsertEvent(original.withReminderTime(previous))
                }
            }
        }
    }

    override fun completedOccurrences(): Set<OccurrenceKey> =
        locked { completions.keys.toSet() }

    // Inbound sync: a complete records the stamp it was given (keeping an
    // existing record), an un-complete clears it; no reminder is moved.
    override fun applySyncedCompletion(
        occurrence: OccurrenceKey,
        completed: Boolean,
        completedAtEpochMillis: Long?,
    ) {
        locked {
            val original = getAllRawEvents().firstOrNull { it.id == occurrence.eventId }
                ?: return@locked
            if (!original.kind.isCompletable) return@locked
            if (completed) {
                // getOrPut keeps a record that is already there, so a synced completion never
                // replaces a local previousTime or timestamp.
                completions.getOrPut(occurrence) {
                    Completion(
                        previousTime = null,
                        completedAtEpochMillis = completedAtEpochMillis,
                    )
                }
            } else {
                completions.remove(occurrence)
            }
        }
    }

    private val completions = mutableMapOf<OccurrenceKey, Completion>()

    // ===== Per-member responses, keyed by (event id, member id). =====

    override fun selfMemberId(): String? = ownMemberId

    var ownMemberId: String? = null

    private val responses = mutableMapOf<Pair<String, String>, EventResponse>()

    override fun eventResponses(): Map<Pair<String, String>, EventResponse> =
        locked { responses.toMap() }

    override fun setEventResponse(eventId: String, memberId: String, response: EventResponse?) {
        locked {
            // Clearing a response works even for an event that is no longer stored.
            if (response == null) {
                responses.remove(eventId to memberId)
            } else {
                // No stored event, no response.
                if (getAllRawEvents().none { it.id == eventId }) return@locked
                responses[eventId to memberId] = response
            }
        }
    }

    // ===== Rota codes, keyed by event id. =====

    /** Event id → the chosen rota code. */
    private val rotaCodeStore = mutableMapOf<String, String>()

    override fun rotaCodes(): Map<String, String> = locked { rotaCodeStore.toMap() }

    override fun setRotaCode(eventId: String, code: String) {
        locked {
            // A blank or whitespace-only code clears the entry, with no check that the event
            // exists.
            if (code.isBlank()) {
                rotaCodeStore.remove(eventId)
            } else {
                // Guard like setEventResponse: no stored event, no code.
                if (getAllRawEvents().none { it.id == eventId }) return@locked
                rotaCodeStore[eventId] = code
            }
        }
    }

    // ===== Drafts — a draft points at the event it edits through
    // draft.eventId. =====

    /** Draft id → draft. */
    private val draftStore = mutableMapOf<String, StoredDraft>()

    override var openDraftId: String? = null

    override var followsLocation = false

    /** The user's live place, as last saved. */
    private var livePlaceValue: LivePlace? = null

    override val livePlace: LivePlace? get() = livePlaceValue

    override fun saveLivePlace(place: LivePlace?) {
        livePlaceValue = place
    }

    override var rotaEntersByDay = true

    override var weekHourWidth: Float? = null

    override fun saveDraft(draft: StoredDraft) {
        locked {
            // A draft for an event that is no longer stored is not saved.
            val editedId = draft.eventId
            // A draft with no eventId is always saved. Saving under an existing draft id replaces
            // that draft.
            if (editedId != null && getAllRawEvents().none { it.id == editedId }) return@locked
            // One draft per edited event: the newest write replaces any older
            // one for the same event.
            if (editedId != null) {
                draftStore.values.removeAll {
                    it.eventId == editedId && it.id != draft.id
                }
            }
            draftStore[draft.id] = draft
        }
    }

    /**
     * Newest updatedAt first.
     */
    override fun drafts(): List<StoredDraft> = locked { draftStore.values.sortedByDescending { it.updatedAtEpochMillis } }

    override fun deleteDraft(id: String) {
        locked { draftStore.remove(id) }
    }

    // ===== Ids of deleted series, and of edited ones. =====

    private val deletions = mutableSetOf<String>()

    private val edits = mutableSetOf<String>()

    override fun recordedDeletions(): Set<String> = locked { deletions.toSet() }

    override fun recordedEdits(): Set<String> = locked { edits.toSet() }

    /**
     * Ids of every series carrying tag [tagId] — a change to the tag itself
     * is an edit to all of them.
     */
    private fun eventIdsCarrying(tagId: String): Set<String> {
        return getAllRawEvents()
            .filter { s -> s.tags.any { t -> t.id == tagId } }
            .map { it.id }
            .toSet()
    }

    override fun recordEdit(seriesId: String) {
        locked { edits += seriesId }
    }

    override fun forgetEdit(seriesId: String) {
        locked { edits -= seriesId }
    }

    override fun forgetAllEdits() {
        locked { edits.clear() }
    }

    override fun forgetDeletion(seriesId: String) {
        locked { deletions -= seriesId }
    }

    /**
     * An id that is not stored still ends up in deletions, as a set of just that id.
     */
    override fun deleteEvent(date: LocalDate, id: String) {
        locked {
            // Deleting a series takes its whole linked subtree (inner and
            // variant events) with it.
            val everything = getAllRawEvents()
            val parent = everything.firstOrNull { it.id == id }
            val doomed: Set<String> = if (parent != null) {
                descendantIdsOf(parent) + parent.id
            } else {
                setOf(id)
            }
            // Unlink the doomed ids from every series still holding them.
            everything.forEach { holder ->
                holder.innerEvents.removeAll { it.id in doomed }
                holder.variantEvents.removeAll { it.id in doomed }
            }
            // Drop them from every day; a day left empty is removed.
            for (day in events.keys.toList()) {
                val remaining = events[day].orEmpty().filter { it.id !in doomed }
                // Days left empty are dropped, so events never keeps an empty day here.
                if (remaining.isEmpty()) events.remove(day) else events[day] = remaining.toMutableList()
            }
            // Record the deleted ids.
            deletions.addAll(doomed)
        }
    }

    private var events: MutableMap<LocalDate, MutableList<EventSeries>> =
        seedEvents?.mapValuesTo(HashMap<LocalDate, MutableList<EventSeries>>()) { it.value.toMutableList() } ?: HashMap()

    override suspend fun getEvents(
        startDate: LocalDate,
        endDate: LocalDate
    ): Map<LocalDate, List<EventInstance>> =
        locked {
            // Each completion becomes one tap with its event id, occurrence time and stamp; the
            // stamp is null when sync gave none.
            val taps = completions.map { (key, stamp) ->
                OccurrenceCompletion(key.eventId, key.at, stamp.completedAtEpochMillis)
            }
            OccurrenceBuilder.build(everyNode(), taps, startDate, endDate)
        }

    /** Every series reachable from the stored events, walking variant events
     * and then inner events; each id is taken once. */
    private fun everyNode(): List<EventSeries> {
        // A series held by several parents, or reached again through a loop, is visited once, at
        // its first position. The containsKey check is also what ends the walk on a cycle.
        val trees = getAllRawEvents()
        val byId = LinkedHashMap<String, EventSeries>()
        fun visit(series: EventSeries) {
            if (byId.containsKey(series.id)) return
            byId[series.id] = series
            series.variantEvents.forEach { visit(it) }
            series.innerEvents.forEach { visit(it) }
        }
        trees.forEach { visit(it) }
        return byId.values.toList()
    }

    override fun getAllRawEvents(): List<EventSeries> =
        locked { events.values.toList().flatten() }

    override fun addEvent(request: CreateEventRequest): EventSeries =
        locked {
            // The edit is recorded for request.id before anything else, including when an event
            // with that id is already filed.
            edits.add(request.id)
            val duration = parseDurationString(request.duration)
            val series = (
                EventSeries(
                    id = request.id,
                    title = request.title,
                    eventColour = request.eventColour,
                    // A present anchor override stores verbatim; otherwise the
                    // anchor floats on the request's date and time.
                    startAnchor = request.startAnchorOverride
                        ?: DateTimeAnchor.floating(request.date, request.time),
                    endAnchor = request.endAnchorOverride
                        ?: DateTimeAnchor.floating(request.date, request.time.plusDuration(duration).time),
                    tags = request.tags.normalisedTags(),
                    startDate = request.date,
                    endDate = request.endDate,
                    spanEndDate = request.spanEndDate,
                    dslRule = request.dslRule,
                    qualifier = request.qualifier,
                    duration = duration,
                    location = request.location,
                    links = request.links,
                    phoneNumbers = request.phoneNumbers,
                    alerts = request.alarmNotifications,
                    allDay = request.allDay,
                    draft = request.draft,
                    kind = request.kind,
                    recurrenceAnchor = request.recurrenceAnchor,
                    doNotInterrupt = request.doNotInterrupt,
                    visibility = request.visibility,
                    disabledDefaultAlerts = request.disabledDefaultAlerts,
                    occurrenceLimit = request.occurrenceLimit,
                    audience = request.audience,
                    publishAsBusy = request.publishAsBusy,
                    onCalendarOf = request.onCalendarOf,
                    editableBy = request.editableBy,
                )
            ).withResolvedEnd()
            // Filed under request.date, which is also the series' startDate, so upsertEvent finds
            // it on the same day.
            val updated = events[request.date] ?: mutableListOf()
            updated.add(series)
            events[request.date] = updated
            series
        }

    override fun addTag(
        name: String,
        colour: Colour,
        currentTheme: ThemeColourTransformer.Theme
    ): EventTag =
        locked {
            val trimmed = name.trim()
            // A name made only of whitespace throws IllegalArgumentException. Surrounding spaces
            // are stored trimmed.
            require(trimmed.isNotBlank()) { "Tag name cannot be blank" }
            // Case-insensitive dedup against your own tags: re-typing an
            // existing tag's name returns that tag instead of creating a
            // second identical one.
            val existing = yourTags().firstOrNull {
                it.name.equals(trimmed, ignoreCase = true)
            }
            if (existing != null) return@locked existing

            val themeColour = ThemeColourTransformer.createThemeColour(colour, currentTheme)
            val newTag = EventTag(
                id = Uuid.random().toString(),
                name = trimmed,
                lightModeColour = themeColour.lightModeColour,
                darkModeColour = themeColour.darkModeColour
            )
            tagList = tagList + newTag
            linkToYou(newTag.id)
            newTag
        }

    override fun updateTag(tag: EventTag) {
        locked {
            // Changing a tag is an edit to every series carrying it.
            edits.addAll(eventIdsCarrying(tag.id))
            tagList = if (tagList.any { it.id == tag.id }) {
                tagList.map { if (it.id == tag.id) tag else it }
            } else {
                tagList + tag
            }
            // Updating a tag makes it yours, even one that only a partner owned before.
            linkToYou(tag.id)
            // Carry the change onto the stored events' own tag lists.
            retagEvents { held -> held.map { if (it.id == tag.id) tag else it } }
        }
    }

    override fun deleteTag(id: String) {
        locked {
            // Record the carriers as edited, then strip the tag from the tag
            // list and from every stored event.
            edits.addAll(eventIdsCarrying(id))
            // The owners entry for the id is kept.
            tagList = tagList.filter { it.id != id }
            retagEvents { held -> held.filter { it.id != id } }
        }
    }

    /**
     * Applies [change] to every stored event's tags on every day, keeping the
     * event itself wherever the mapping changed nothing.
     */
    private fun retagEvents(change: (List<EventTag>) -> List<EventTag>) {
        // Only the day lists get the retagged copies. Series held only inside another's
        // innerEvents or variantEvents keep their old objects and old tags.
        for (day in events.keys.toList()) {
            val retagged = events.getValue(day).map { held ->
                val next = change(held.tags)
                // An unchanged series keeps its identity, so parents that hold it still point at
                // the filed object.
                if (next == held.tags) held else held.copy(tags = next)
            }
            events[day] = retagged.toMutableList()
        }
    }

    /**
     * The stored links, phone numbers and tasks win over whatever the incoming series carries. A
     * series with a new id gets empty lists and a default EventTasks(). Unlike updateEvent, copies
     * held by other series as inner or variant events are not swapped.
     */
    override fun upsertEvent(series: EventSeries) {
        locked {
            edits.add(series.id)
            // Links, phone numbers and tasks are kept from the stored copy
            // across the replacement below.
            val storedLinks =
                events.values.flatten().firstOrNull { it.id == series.id }?.links.orEmpty()
            val storedPhones =
                events.values.flatten().firstOrNull { it.id == series.id }?.phoneNumbers.orEmpty()
            val storedTasks =
                events.values.flatten().firstOrNull { it.id == series.id }?.tasks ?: EventTasks()
            // Clear it out of any day it already sits on, so a date change
            // moves the event instead of leaving a copy on the old day.
            for (day in events.keys.toList()) {
                // Days emptied here stay in the map with an empty list; updateEvent removes them
                // instead.
                events[day] = events[day].orEmpty().filter { it.id != series.id }.toMutableList()
            }
            // The series is filed under its start date.
            events.getOrPut(series.startDate) { mutableListOf() }
                .add(
                    series.withResolvedEnd().copy(
                        links = storedLinks,
                        phoneNumbers = storedPhones,
                        tasks = storedTasks,
                    )
                )
        }
    }

    override fun upsertTag(tag: EventTag) {
        locked {
            tagList = if (tagList.any { it.id == tag.id }) {
                tagList.map { if (it.id == tag.id) tag else it }
            } else {
                tagList + tag
            }
            // An upserted tag is yours.
            linkToYou(tag.id)
        }
    }

    override suspend fun setAppEventDefaults(defaults: AppEventDefaults) {
        appEventDefaultsStore = defaults
    }

    override fun updateEvent(date: LocalDate, id: String, updated: EventSeries) {
        locked {
            // The edit is recorded before the lookup, so an unknown id is still marked edited even
            // though nothing else changes.
            edits.add(id)
            // Locate the owning day from the id alone.
            val homeDay = events.entries
                .firstOrNull { (_, eventsOnDay) -> eventsOnDay.any { it.id == id } }?.key
                ?: return@locked

            val original = events.getValue(homeDay).first { it.id == id }
            // An edit keeps the event's id, links, phone numbers and tasks,
            // and carries over its inner and variant events.
            val merged = updated.withResolvedEnd().copy(
                id = id,
                links = original.links,
                phoneNumbers = original.phoneNumbers,
                tasks = original.tasks,
            )
            // The original's children are added to the merged copy after any children it already
            // carries.
            original.innerEvents.forEach { merged.addInnerEvent(it) }
            original.variantEvents.forEach { merged.addVariantEvent(it) }

            events[homeDay] = events[homeDay].orEmpty().filter { it.id != id }.toMutableList()
            if (events[homeDay].isNullOrEmpty()) events.remove(homeDay)
            events.getOrPut(merged.startDate) { mutableListOf() }.add(merged)
            // Other series still hold the replaced object; swap in the new copy.
            replaceHeldCopies(merged)
        }
    }

    // Every other series holding a copy with the same id (as a variant or an
    // inner event) drops it and holds [updated] instead.
    private fun replaceHeldCopies(updated: EventSeries) {
        for (held in events.values.flatten().filter { it.id != updated.id }) {
            if (held.variantEvents.removeAll { it.id == updated.id }) {
                held.variantEvents.add(updated)
            }
            if (held.innerEvents.removeAll { it.id == updated.id }) {
                held.innerEvents.add(updated)
            }
        }
    }

    private val taskTicks = mutableSetOf<TaskTick>()

    /**
     * No edit is recorded, and an unknown id changes nothing.
     */
    override suspend fun replaceTasks(eventId: String, tasks: EventTasks) {
        locked {
            for (day in events.keys.toList()) {
                events[day] = events[day].orEmpty().map {
                    if (it.id == eventId) it.copy(tasks = tasks) else it
                }.toMutableList()
            }
        }
    }

    override suspend fun ticksOn(occurrence: OccurrenceKey): Set<String> =
        locked { taskTicks.filter { it.occurrence == occurrence }.map { it.taskId }.toSet() }

    override suspend fun setTaskTicked(taskId: String, occurrence: OccurrenceKey, ticked: Boolean) {
        locked {
            val tick = TaskTick(taskId, occurrence)
            if (ticked) taskTicks.add(tick) else taskTicks.remove(tick)
        }
    }

    override suspend fun allTaskTicks(): Set<TaskTick> = locked { taskTicks.toSet() }

    /**
     * recordHistory is not read, and no edit is recorded.
     */
    override fun replaceLinks(eventId: String, links: List<EventLink>, recordHistory: Boolean) {
        // No revision history is kept here.
        locked {
            for (day in events.keys.toList()) {
                events[day] = events[day].orEmpty().map {
                    if (it.id == eventId) it.copy(links = links) else it
                }.toMutableList()
            }
        }
    }

    override fun replacePhoneNumbers(eventId: String, numbers: List<PhoneNumber>) {
        locked {
            for (day in events.keys.toList()) {
                events[day] = events[day].orEmpty().map {
                    if (it.id == eventId) it.copy(phoneNumbers = numbers) else it
                }.toMutableList()
            }
        }
    }

    override fun insertInnerEventLink(outerEventId: String, innerEventId: String) {
        locked {
            // Both ids must be filed under a day. The child stays filed on its own day as well, so
            // it is listed both there and under the parent.
            val parent = events.values.flatten().firstOrNull { it.id == outerEventId } ?: return@locked
            val child = events.values.flatten().firstOrNull { it.id == innerEventId } ?: return@locked
            parent.addInnerEvent(child)
        }
    }

    override fun insertInnerEventTiming(
        innerEventId: String,
        anchor: String,
        offsetMinutes: Int,
    ) {
        locked { innerEventTimings[innerEventId] = anchor to offsetMinutes }
    }

    private val innerEventTimings = mutableMapOf<String, Pair<String, Int>>()

    override fun saveVariantExclusions(innerEventId: String, excludedVariantIds: Set<String>) {
        locked {
            val entry =
                events.values.flatten().firstOrNull { it.id == innerEventId } ?: return@locked
            // The stored object is changed in place; every holder of the same object sees the new
            // exclusions.
            entry.excludedVariantIds.clear()
            entry.excludedVariantIds.addAll(excludedVariantIds)
        }
    }

    override fun reparentVariant(variantId: String, fromBaseId: String, toBaseId: String) {
        locked {
            val from = getAllRawEvents().firstOrNull { it.id == fromBaseId } ?: return@locked
            val to = getAllRawEvents().firstOrNull { it.id == toBaseId } ?: return@locked
            val barrier = from.variantEvents.firstOrNull { it.id == variantId } ?: return@locked
            // The variant's relation is kept across the move.
            val keptRelation = barrier.relation
            from.variantEvents.removeAll { it.id == barrier.id }
            to.addVariantEvent(barrier)
            barrier.relation = keptRelation
        }
    }

    override fun promoteVariantToStandalone(variantId: String, baseEventId: String) {
        // Detach the variant from its base as a standalone event.
        locked {
            val base = getAllRawEvents().firstOrNull { it.id == baseEventId }
                ?: return@locked
            val barrier = base.variantEvents.firstOrNull { it.id == variantId }
                ?: return@locked
            // Unlike promoteVariantsToStandalone, nothing is filed here. The detached variant
            // stays on a day only if it was already filed under one.
            barrier.relation = EventRelation.Standalone
            barrier.baseVariantEvent = null
            base.variantEvents.remove(barrier)
        }
    }

    override fun promoteVariantsToStandalone(baseEventId: String) {
        // Every Variant-relation child of the base is detached and filed as a
        // standalone event.
        locked {
            val base = getAllRawEvents().firstOrNull { it.id == baseEventId } ?: return@locked
            // Only children whose relation is Variant are moved; the other variant events stay on
            // the base.
            val barriers = base.variantEvents.filter { it.relation == EventRelation.Variant }
            base.variantEvents.removeAll(barriers.toSet())
            // The filed object is preferred over the one the base holds. It stays on its existing
            // day if it has one, or else goes under its startDate.
            barriers.forEach { barrier ->
                fileInPlace(standingAloneFrom(storedCopyOf(barrier), base))
            }
        }
    }

    // The stored copy of the series, if there is one.
    private fun storedCopyOf(series: EventSeries): EventSeries =
        getAllRawEvents().firstOrNull { it.id == series.id } ?: series

    // A standalone copy of [source]: visibility and audience are settled
    // against the base's, and its inner events point at the new copy.
    private fun standingAloneFrom(source: EventSeries, base: EventSeries): EventSeries {
        val visibility = source.visibility.settledAgainst(base.visibility)
        val audience = source.audience.settledAgainst(base.audience)
        val alone = source.copy(
            relation = EventRelation.Standalone,
            baseVariantEvent = null,
            visibility = visibility,
            audience = audience,
            outerEvent = null,
        )
        // The inner events are changed in place, so they now point at the new copy rather than at
        // source.
        source.innerEvents.forEach { it.outerEvent = alone }
        return alone
    }

    private fun EventAudience.settledAgainst(baseAudience: EventAudience): EventAudience =
        when (this) {
            // An inheriting audience becomes the base's effective members.
            is EventAudience.Inherit ->
                EventAudience.Members(EventAudienceResolver.effectiveForBase(baseAudience))

            else -> this
        }

    // Re-file the event under the day that already holds it, or else under its
    // start date.
    private fun fileInPlace(series: EventSeries) {
        val existing = events.entries.firstOrNull { (_, eventsOnDay) ->
            eventsOnDay.any { it.id == series.id }
        }
        // If the series is already filed, it is replaced in that list and keeps its day, even if
        // its startDate differs.
        val day = existing?.key ?: series.startDate
        val without = events[day].orEmpty().filter { it.id != series.id }
        events[day] = (without + series).toMutableList()
    }

    private fun descendantIdsOf(root: EventSeries): Set<String> {
        val seen = LinkedHashSet<String>()
        val queue = ArrayDeque<EventSeries>(root.innerEvents + root.variantEvents)
        while (queue.isNotEmpty()) {
            val node = queue.removeFirst()
            // seen stops the walk on shared or cyclic children. The root's own id lands in the
            // result only if a cycle leads back to it.
            if (seen.add(node.id)) {
                queue.addAll(node.innerEvents + node.variantEvents)
            }
        }
        return seen
    }

    override fun ruleToNL(dslRule: String, startDate: LocalDate): String {
        return describeRule(dslRule, startDate)
    }

    override fun parseNlRule(nl: String): String {
        // No natural-language parsing here.
        return ""
    }

    override fun expandRuleForPreview(
        dslRule: String,
        startDate: LocalDate,
        endDate: LocalDate?,
        windowEnd: LocalDate,
        of: EventSeries?,
    ): List<LocalDate> = CoreRuleOccurrenceExpander.expand(
        previewStandIn(dslRule, startDate, endDate, of),
        startDate,
        windowEnd,
    )

    /** Slug → slug record. */
    private val slugStore = mutableMapOf<String, EventSlug>()

    override fun getAllSlugs(): List<EventSlug> = slugStore.values.toList()

    override fun getSlug(slug: String): EventSlug? = slugStore[slug]

    override fun upsertSlug(slug: EventSlug) {
        slugStore[slug.slug] = slug
    }

    override fun deleteEventsBySource(sourceId: String) {}

    override var osSyncEnabled: Boolean = true

    override suspend fun importOsCalendar(): Int = 0

    override fun startOsCalendarObserver(onChange: () -> Unit) {}

    override fun stopOsCalendarObserver() {}

    private val accounts = mutableListOf<CalendarAccount>()
    private val remoteCalendars = mutableMapOf<String, List<RemoteCalendar>>()

    override fun getCalendarAccounts(): List<CalendarAccount> = accounts.toList()

    override fun saveCalendarAccount(account: CalendarAccount) {
        // An existing account is replaced where it stands, keeping the list order.
        val index = accounts.indexOfFirst { it.id == account.id }
        if (index >= 0) accounts[index] = account else accounts.add(account)
    }

    override fun deleteCalendarAccount(id: String) {
        accounts.removeAll { it.id == id }
        // Deleting an account also drops the remote calendars saved under its id.
        remoteCalendars.remove(id)
    }

    override fun getRemoteCalendars(accountId: String): List<RemoteCalendar> =
        remoteCalendars[accountId].orEmpty()

    override fun saveRemoteCalendars(accountId: String, calendars: List<RemoteCalendar>) {
        remoteCalendars[accountId] = calendars
    }

    /** Sharing members, keyed by member id. */
    private val sharingMembers = linkedMapOf<String, SharingMember>()

    override var selectedRegion: String = "United Kingdom — England & Wales"

    override var alphaUnlocked = false

    // The zone changes the user scheduled.
    private val zonePeriods = mutableListOf<com.ralrazo.models.UserTimeZonePeriod>()

    override suspend fun getUserTimeZonePeriods(): List<com.ralrazo.models.UserTimeZonePeriod> = locked { zonePeriods.toList() }

    override suspend fun addUserTimeZonePeriod(period: com.ralrazo.models.UserTimeZonePeriod) {
        locked { zonePeriods.add(period) }
    }

    override suspend fun deleteUserTimeZonePeriod(id: String) {
        locked { zonePeriods.removeAll { it.id == id } }
    }

    // The feed-backed data sources, by id in the order first saved.
    private val dataSourceList = linkedMapOf<String, com.ralrazo.datasource.FeedDataSource>()

    override val dataSources: List<com.ralrazo.datasource.FeedDataSource> get() = locked { dataSourceList.values.toList() }

    override fun saveDataSource(source: com.ralrazo.datasource.FeedDataSource) {
        locked { dataSourceList[source.id] = source }
    }

    override fun deleteDataSource(id: String) {
        locked { dataSourceList.remove(id) }
    }

    private var appEventDefaultsStore: AppEventDefaults = AppEventDefaults()

    override val appEventDefaults: AppEventDefaults get() = appEventDefaultsStore

    override suspend fun getSharingMembers(): List<SharingMember> =
        locked { sharingMembers.values.toList() }

    override suspend fun upsertSharingMember(member: SharingMember) {
        locked { sharingMembers[member.memberId] = member }
    }

    override suspend fun removeSharingMember(memberId: String) {
        locked { sharingMembers.remove(memberId) }
    }

    // The names the user calls the people they share with.
    private val partnerNames = com.ralrazo.categories.InMemoryPartnerNameStore()

    override suspend fun getPartnerNames(): List<PartnerName> = partnerNames.all()

    override suspend fun savePartnerName(name: PartnerName) = partnerNames.save(name)

    override suspend fun removePartnerName(name: String) = partnerNames.remove(name)

    override var defaultAlertsIntroduced = true

    override var setupCompleted = false

    override var backgroundSyncSetting: BackgroundSyncSetting = BackgroundSyncSetting.default

    private var lastBackgroundSyncRecord: BackgroundSyncRecord? = null

    override val lastBackgroundSync: BackgroundSyncRecord? get() = lastBackgroundSyncRecord

    override fun setLastBackgroundSync(record: BackgroundSyncRecord) {
        lastBackgroundSyncRecord = record
    }

    // Reads "Xd", "Xh" and "Xm" parts; a blank string means one hour.
    private fun parseDurationString(durationStr: String): Duration {
        if (durationStr.isBlank()) return Duration(1)
        val days = Regex("(\\d+)d").find(durationStr)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        val hours = Regex("(\\d+)h").find(durationStr)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        val minutes = Regex("(\\d+)m").find(durationStr)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        return Duration(hours, minutes, days)
    }

    // A completion: the reminder time before it was moved (if it was), and
    // when the occurrence was completed.
    private data class Completion(
        val previousTime: LocalTime?,
        val completedAtEpochMillis: Long?,
    )
}
