package com.ralrazo.data

import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.asRequestString
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventHours
import com.ralrazo.models.hours
import com.ralrazo.models.EventSeries
import com.ralrazo.models.OccurrenceKey
import com.ralrazo.models.time
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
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
import com.ralrazo.data.location.HomeArea
import com.ralrazo.data.location.HomeRegion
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
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventLink
import com.ralrazo.models.EventOwner
import com.ralrazo.models.EventResponse
import com.ralrazo.models.EventSlug
import com.ralrazo.models.EventTag
import com.ralrazo.models.EventTasks
import com.ralrazo.models.PhoneNumber
import com.ralrazo.models.SharingMember
import com.ralrazo.models.TaskTick
import com.ralrazo.models.UserTimeZonePeriod
import com.ralrazo.models.units.Month
import com.ralrazo.search.SemanticEventIndex
import com.ralrazo.ui.colours.ThemeColourTransformer
import kotlin.time.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/**
 * A preview-only stand-in for a series that has not been saved. When [of] has the same rule, it is
 * copied with the given dates; otherwise a blank series carrying [dslRule] is built, taking only
 * the owner from [of].
 */
fun previewStandIn(
    dslRule: String,
    startDate: LocalDate,
    endDate: LocalDate?,
    of: EventSeries?,
): EventSeries {
    // With the same rule, the id, title and every other field of [of] are kept, and only the dates
    // are replaced.
    if (of != null && of.dslRule == dslRule) {
        return of.copy(startDate = startDate, endDate = endDate)
    }
    // Only the rule, the dates and the owner come from the arguments. The rest are fixed
    // placeholders. Both anchors sit on startDate, from 00:00 to 01:00, so endDate never moves
    // them.
    return EventSeries(
        id = "",
        title = "",
        ownerId = of?.ownerId,
        dslRule = dslRule,
        duration = Duration(1),
        eventColour = ColourLightDark(Colour(0, 0, 0), Colour(0, 0, 0)),
        startAnchor = DateTimeAnchor.floating(startDate, LocalTime(0, 0)),
        endAnchor = DateTimeAnchor.floating(startDate, LocalTime(1, 0)),
        startDate = startDate,
        endDate = endDate,
    )
}

/**
 * Builds the request that would create this series, keeping its id.
 */
fun EventSeries.asCreateEventRequest(): CreateEventRequest = CreateEventRequest(
    id = id,
    title = title,
    time = time,
    tags = tags,
    date = startDate,
    endDate = endDate,
    spanEndDate = spanEndDate,
    dslRule = dslRule,
    qualifier = qualifier,
    duration = duration.asRequestString,
    alarmNotifications = alerts,
    allDay = allDay,
    draft = draft,
    eventColour = eventColour,
    occurrenceLimit = occurrenceLimit,
    location = location,
    kind = kind,
    recurrenceAnchor = recurrenceAnchor,
    doNotInterrupt = doNotInterrupt,
    visibility = visibility,
    hours = hours,
    audience = audience,
    onCalendarOf = onCalendarOf,
    editableBy = editableBy,
    publishAsBusy = publishAsBusy,
    links = links,
    phoneNumbers = phoneNumbers,
    disabledDefaultAlerts = disabledDefaultAlerts,
    startAnchorOverride = startAnchor,
    endAnchorOverride = endAnchor,
)

/**
 * Builds the OccurrenceKey from id and date so callers need not construct it.
 */
suspend fun EventRepository.setOccurrenceCompleted(eventId: String, occurrence: LocalDate, completed: Boolean) {
    setOccurrenceCompleted(OccurrenceKey(eventId, occurrence), completed)
}

/**
 * Applies a completion that arrived from sync.
 */
fun EventRepository.applySyncedCompletion(
    eventId: String,
    occurrence: LocalDate,
    completed: Boolean,
    completedAtEpochMillis: Long? = null,
) {
    // completedAtEpochMillis is passed through as given and stays null when sync supplies no time.
    applySyncedCompletion(OccurrenceKey(eventId, occurrence), completed, completedAtEpochMillis)
}

/**
 * Contract for event storage operations
 */
interface EventRepository {
    /**
     * Get all tags. Use [yourTags] when editing what you own.
     */
    val tags: List<EventTag>

    /** Your own tags only. */
    fun yourTags(): List<EventTag>

    /**
     * The ids of the tags the partner owns.
     */
    fun partnerTagIds(): Set<String>

    /**
     * Take on a tag the partner owns.
     */
    fun upsertPartnerTag(tag: EventTag, owner: EventOwner)

    /**
     * The people this account is shared with. Empty by default.
     */
    suspend fun getSharingMembers(): List<SharingMember> = emptyList()

    /**
     * By default this does nothing, so getSharingMembers stays empty.
     */
    suspend fun upsertSharingMember(member: SharingMember) {}

    /**
     * Remove one member from the shared account.
     */
    suspend fun removeSharingMember(memberId: String) {}

    /**
     * Mark or clear an occurrence as completed.
     */
    suspend fun setOccurrenceCompleted(
        occurrence: OccurrenceKey,
        completed: Boolean
    ) {}

    /** The occurrences marked as completed. */
    fun completedOccurrences(): Set<OccurrenceKey> = emptySet()

    /** Apply a completion that arrived through sync. */
    fun applySyncedCompletion(
        occurrence: OccurrenceKey,
        completed: Boolean,
        completedAtEpochMillis: Long? = null,
    ) {}

    /** Each member's response to an event, keyed by event id and member id. */
    fun eventResponses(): Map<Pair<String, String>, EventResponse> = emptyMap()

    /** Set or clear one member's response to an event. */
    fun setEventResponse(eventId: String, memberId: String, response: EventResponse?) {}

    /** Rota codes, by event id. */
    fun rotaCodes(): Map<String, String> = emptyMap()

    /**
     * By default this does nothing, and rotaCodes stays empty.
     */
    fun setRotaCode(eventId: String, code: String) {}

    /** The stored drafts. */
    fun drafts(): List<StoredDraft> = emptyList()

    /**
     * By default this does nothing, and drafts stays empty.
     */
    fun saveDraft(draft: StoredDraft) {}

    /**
     * By default this does nothing, even for an unknown id.
     */
    fun deleteDraft(id: String) {}

    /** The id of the draft currently open, if any. */
    var openDraftId: String?
        get() = null
        set(id) {}

    /** This device's own member id, if known. */
    fun selfMemberId(): String? = null

    /** The members this event's note is shared with. */
    fun notesSharedWith(eventId: String): List<String> = emptyList()

    /** Whether [path] in this event's note may be edited. */
    fun canEditNote(eventId: String, path: String): Boolean = true

    /** Decline the event. */
    fun declineEvent(eventId: String) {}

    /**
     * Take back a decline.
     */
    fun withdrawDecline(eventId: String) {}

    /** Hide or unhide an event. */
    fun hideEvent(eventId: String) {}

    /**
     * This is the counterpart of hideEvent. By default both do nothing.
     */
    fun unhideEvent(eventId: String) {}

    /**
     * Send the event again to one member.
     */
    fun resendEventTo(eventId: String, memberId: String) {}

    /**
     * Get events for a date range
     */
    suspend fun getEvents(
        startDate: LocalDate,
        endDate: LocalDate,
    ): Map<LocalDate, List<EventInstance>>

    /**
     * Get events for a month (includes neighboring months)
     */
    suspend fun getEvents(month: Month): Map<LocalDate, List<EventInstance>> {
        // The window spans three whole months: for month M it runs from the first day of M minus
        // one to the last day of M plus one, so a view of M can also fill the days it shows from
        // the neighbouring months.
        val monthStart = month.firstDay()
        // Stepping back a month from the first day never has to clamp, because every month has a
        // first day.
        val searchStart = monthStart.minus(DatePeriod(months = 1))
        // Adding two months to the first day and stepping back one day always lands on the last
        // day of the following month, whatever its length of 28 to 31 days.
        val searchEnd = monthStart.plus(DatePeriod(months = 2)).minus(DatePeriod(days = 1))
        // Both ends are passed to the range overload unchanged, so the inclusive or exclusive
        // handling of the end is whatever that overload does.
        return getEvents(searchStart, searchEnd)
    }

    /**
     * Add a new event
     */
    fun addEvent(request: CreateEventRequest): EventSeries

    /**
     * Get all events without any filtering
     */
    fun getAllRawEvents(): List<EventSeries>

    /**
     * The events whose ids are in [ids].
     */
    fun findRawEvents(ids: Set<String>): List<EventSeries> =
        getAllRawEvents().filter { it.id in ids }

    /**
     * Replace all links for an event with the given set.
     */
    fun replaceLinks(eventId: String, links: List<EventLink>, recordHistory: Boolean = true)

    /**
     * Replace all phone numbers for an event with the given set.
     */
    fun replacePhoneNumbers(eventId: String, numbers: List<PhoneNumber>)

    /**
     * The tasks ticked off on this occurrence.
     */
    suspend fun ticksOn(occurrence: OccurrenceKey): Set<String> = emptySet()

    /**
     * Replace an event's tasks with [tasks] exactly.
     */
    suspend fun replaceTasks(eventId: String, tasks: EventTasks) {}

    /**
     * Every task tick.
     */
    suspend fun allTaskTicks(): Set<TaskTick> = emptySet()

    /** Tick or untick one task on one occurrence. */
    suspend fun setTaskTicked(taskId: String, occurrence: OccurrenceKey, ticked: Boolean) {}

    /**
     * Get colours for all events that belong to a tag
     */
    fun getEventColoursForTag(tagId: String, theme: ThemeColourTransformer.Theme): Array<Colour> {
        // Events are matched by tag id, and each matching event adds one colour in the order
        // getAllRawEvents returns them. The array can therefore hold repeated colours, and it is
        // empty when no event carries the tag.
        return getAllRawEvents()
            .asSequence()
            .filter { it.tags.any { tag -> tag.id == tagId } }
            .map { it.eventColour.colourForTheme(theme) }
            .toList()
            .toTypedArray()
    }

    /**
     * Get colours for all events that belong to a tag
     */
    fun getEventColoursForTag(tag: EventTag?, theme: ThemeColourTransformer.Theme): Array<Colour> {
        // A null tag gives an empty array, the same result as a tag that no event carries.
        if (tag == null) return emptyArray()
        // This delegates by id, so any tag with the same id matches, whatever its other fields
        // hold.
        return getEventColoursForTag(tag.id, theme)
    }

    /**
     * Add a new custom tag
     */
    fun addTag(name: String, colour: Colour, currentTheme: ThemeColourTransformer.Theme): EventTag

    /**
     * Update an existing tag
     */
    fun updateTag(tag: EventTag)

    /**
     * Delete a tag by ID.
     */
    fun deleteTag(id: String)

    /**
     * True when any event carrying [tagId] has a future (today or later)
     * occurrence.
     */
    fun tagHasFutureEvents(tagId: String): Boolean {
        // Today comes from the system clock in the device's current zone, so the answer can change
        // at local midnight or when the zone changes. Comparisons below are by date only, with no
        // time of day.
        val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
        // This stops at the first event that carries the tag and has a future occurrence. When no
        // event carries the tag, the result is false.
        return getAllRawEvents().any { event ->
            event.tags.any { it.id == tagId } &&
                eventHasFutureOccurrences(event, today)
        }
    }

    /**
     * Whether [event] has anything on or after [today]. A series with a rule
     * counts while it has no end or its end is still ahead; any other event
     * counts when it starts today or later.
     */
    private fun eventHasFutureOccurrences(event: EventSeries, today: LocalDate): Boolean {
        val end = event.endDate
        // A rule made only of whitespace counts as no rule, so such an event is judged by its
        // start date alone.
        if (event.dslRule.isNotBlank()) {
            // A ruled series with no end date always counts as future. An end date equal to today
            // still counts, because the comparison is inclusive.
            return end == null || end >= today
        }
        // Only the start date is compared here, and the end date is not looked at. An event
        // starting today counts.
        return event.startDate >= today
    }

    /**
     * Delete an event by ID
     */
    fun deleteEvent(date: LocalDate, id: String)

    /**
     * Ids of recorded deletions.
     */
    fun recordedDeletions(): Set<String> = emptySet()

    /** Ids of recorded edits. */
    fun recordedEdits(): Set<String> = emptySet()

    /** Remember that this series has been edited. */
    fun recordEdit(seriesId: String) {}

    /** Forget a recorded edit. */
    fun forgetEdit(seriesId: String) {}

    /** Forget every recorded edit. */
    fun forgetAllEdits() {}

    /** Forget a recorded deletion. */
    fun forgetDeletion(seriesId: String) {}

    /** Promote all variants of a base event to standalone series */
    fun promoteVariantsToStandalone(baseEventId: String)

    /** Move a variant from one base event to another. */
    fun reparentVariant(variantId: String, fromBaseId: String, toBaseId: String)

    /** Promote a single variant of a base event to a standalone series */
    fun promoteVariantToStandalone(variantId: String, baseEventId: String)

    /** Update an existing event */
    fun updateEvent(date: LocalDate, id: String, updated: EventSeries)

    /** Insert or update an event directly (without requiring original event ID) */
    fun upsertEvent(series: EventSeries)

    /**
     * Insert or update several events in one call. The default upserts them
     * one by one.
     */
    fun upsertEvents(series: List<EventSeries>) {
        // The default issues one upsertEvent call per event, in list order. If a call throws, the
        // events before it have already been passed on and the rest are not.
        for (event in series) {
            // An empty list makes no calls at all.
            upsertEvent(event)
        }
    }

    /**
     * Fill in the description of an imported event.
     */
    fun fillImportedDescription(event: EventSeries, description: String?) {}

    /**
     * Carry a series' new bounds onto its stored row: start and end dates,
     * rule and occurrence limit come from [bounded], everything else is
     * copied from [loaded].
     */
    fun updateBounds(loaded: EventSeries, bounded: BoundedRule) =
        updateEvent(
            loaded.startDate,
            loaded.id,
            loaded.copy(
                startDate = bounded.startDate,
                endDate = bounded.endDate,
                dslRule = bounded.dslRule,
                occurrenceLimit = bounded.occurrenceLimit,
            ),
        )

    /** Insert or update a tag directly */
    fun upsertTag(tag: EventTag)

    /**
     * Link an inner event to its outer event.
     */
    fun insertInnerEventLink(outerEventId: String, innerEventId: String)

    /**
     * Store an anchored timing for an inner event.
     */
    fun insertInnerEventTiming(innerEventId: String, anchor: String, offsetMinutes: Int)

    /**
     * Save the variants an inner event is excluded from.
     */
    fun saveVariantExclusions(
        innerEventId: String,
        excludedVariantIds: Set<String>,
    )

    /**
     * Expand a DSL rule to specific dates for preview purposes.
     * @param dslRule The DSL rule string to evaluate
     * @param startDate The series start date
     * @param endDate The series end date, or null
     * @param windowEnd The end of the range to show
     * @return List of dates when the rule produces matching dates
     */
    fun expandRuleForPreview(
        dslRule: String,
        startDate: LocalDate,
        endDate: LocalDate?,
        windowEnd: LocalDate,
        of: EventSeries? = null,
    ): List<LocalDate>

    /**
     * Convert DSL rule to natural language description.
     */
    fun ruleToNL(dslRule: String, startDate: LocalDate): String

    /**
     * Parse natural-language input into a DSL rule.
     */
    fun parseNlRule(nl: String): String

    /**
     * Start loading the rule models. A no-op by default.
     */
    fun warmUpRuleModels() {}

    /**
     * Start loading the embedding model. A no-op by default.
     */
    fun warmUpEmbeddingModel() {}

    /**
     * Check if a DSL rule is valid
     */
    fun isValidDslRule(dslRule: String): Boolean = true

    /**
     * The rule loop that saving [changed] would create, else null.
     */
    fun ruleLoopThrough(changed: EventSeries): RuleLoop? =
        ruleLoopThrough(listOf(changed))

    /**
     * [ruleLoopThrough] for several events saved together.
     *
     * [unsaved] stand in for their stored versions, and the events that
     * follow [changed] are checked along with it.
     */
    fun ruleLoopThrough(changed: List<EventSeries>, unsaved: List<EventSeries> = emptyList()): RuleLoop? {
        // When unsaved is empty, nothing is filtered out and the stored events are used exactly as
        // loaded.
        val unsavedIds = unsaved.map { it.id }.toSet()
        // Any stored event that shares an id with an unsaved one is dropped first, so each such id
        // appears once and the unsaved version wins. An unsaved event with an id that was never
        // stored is simply added.
        val stored = getAllRawEvents().filter { it.id !in unsavedIds } + unsaved
        // The changed events are widened with the events that follow them in the merged list
        // before the search, so a loop that only closes through a follower is still found.
        return RuleLoopFinder.loopThroughAny(RuleLoopFinder.withFollowers(changed, stored), stored)
    }

    /**
     * References in [changed] that no event answers for.
     *
     * Empty when none of [changed] has references. [unsaved] stand in for
     * their stored versions.
     */
    fun unseenReferences(
        changed: List<EventSeries>,
        unsaved: List<EventSeries> = emptyList(),
    ): List<UnseenReference> {
        // This returns early when none of the changed events references another, which skips
        // loading every event.
        if (changed.none { RuleLoopFinder.hasReferences(it) }) return emptyList()
        // The stored list is merged the same way as in ruleLoopThrough, with each unsaved event
        // replacing its stored version by id.
        val unsavedIds = unsaved.map { it.id }.toSet()
        val stored = getAllRawEvents().filter { it.id !in unsavedIds } + unsaved
        return UnseenReferenceFinder.unseenIn(changed, stored)
    }

    /**
     * A rule loop that an already saved series is part of, else null.
     */
    fun standingRuleLoop(series: EventSeries): RuleLoop? {
        // A series with no references cannot be part of a loop, so this returns null without
        // loading every event.
        if (!RuleLoopFinder.hasReferences(series)) return null
        // This checks against the stored events only, so unsaved edits to other events are not
        // seen here.
        return RuleLoopFinder.standingLoopThrough(series, getAllRawEvents())
    }

    /**
     * Inactive by default.
     */
    val disambiguationHost: SelectorDisambiguationHost
        get() = SelectorDisambiguationHost.Inactive

    /**
     * Inactive by default.
     */
    val ownerQuestionHost: OwnerQuestionHost
        get() = OwnerQuestionHost.Inactive

    /**
     * By default this is empty, and the save and remove calls below do nothing.
     */
    suspend fun getPartnerNames(): List<PartnerName> = emptyList()

    /**
     * By default this does nothing.
     */
    suspend fun savePartnerName(name: PartnerName) {}

    /**
     * This removes by name, not by a PartnerName value. By default it does nothing.
     */
    suspend fun removePartnerName(name: String) {}

    /**
     * Get the semantic event index for search.
     * Returns null if no index is available.
     */
    fun getSemanticEventIndex(): SemanticEventIndex? = null

    /**
     * All stored slugs.
     */
    fun getAllSlugs(): List<EventSlug>

    /** Get one slug, if stored. */
    fun getSlug(slug: String): EventSlug?

    /**
     * Insert or update a slug directly.
     */
    fun upsertSlug(slug: EventSlug)

    /**
     * Whether device-calendar sync is on.
     */
    var osSyncEnabled: Boolean

    /**
     * Import the device calendars, returning how many events came across.
     */
    suspend fun importOsCalendar(): Int

    /**
     * Delete every event from [sourceId].
     */
    fun deleteEventsBySource(sourceId: String)

    /**
     * The text embedding model, if there is one.
     */
    fun textEmbeddingModel(): EmbeddingModel? = null

    /**
     * Bring [sourceId]'s events in line with [copies], optionally tagged
     * with [tag].
     */
    suspend fun syncRemoteCalendar(
        sourceId: String,
        sourceName: String,
        copies: List<ImportedCopy>,
        tag: EventTag? = null,
    ): Int = 0

    /**
     * Forget one event source.
     */
    fun forgetEventSource(sourceId: String) {}

    /** The copies made of one event. */
    fun getCopies(eventId: String): List<EventCopy> = emptyList()

    /**
     * Queue deletes for [copies], for one [occurrence] or the whole event.
     */
    fun queueRemoteDeletes(eventId: String, copies: List<EventCopy>, occurrence: LocalDate? = null) {}

    /** Detach [copies] from their event. */
    fun detachCopies(eventId: String, copies: List<EventCopy>) {}

    /**
     * Whether a device calendar can be written.
     */
    fun canWritePhoneCalendar(): Boolean = false

    /** Whether a device calendar is read-only. */
    fun isPhoneCalendarReadOnly(remoteId: String): Boolean = false

    /** Deletes still owed under [sourcePrefix]. */
    fun pendingRemoteDeletes(sourcePrefix: String): List<RemoteDelete> = emptyList()

    /** Forget a delete once it has been carried out. */
    fun clearRemoteDelete(delete: RemoteDelete) {}

    /**
     * Which copies each event has, for every event at once.
     */
    fun getAllCopies(): Map<String, List<EventCopy>> = emptyMap()

    /** The export choices for one event. */
    fun getExportChoices(eventId: String): Map<String, String> = emptyMap()

    /**
     * The export choices for every event, by event id.
     */
    fun getAllExportChoices(): Map<String, Map<String, String>> = emptyMap()

    /** Store the export choices for one event. */
    fun setExportChoices(eventId: String, choices: Map<String, String>) {}

    /** Conflicts awaiting a choice. */
    fun getConflicts(): List<CopyConflict> = emptyList()

    /**
     * Resolve a conflict with [choice].
     */
    suspend fun resolveConflict(conflict: CopyConflict, choice: ConflictChoice) {}

    /**
     * Copies under [sourcePrefix] with an update still to push out.
     */
    fun pendingRemoteUpdates(sourcePrefix: String): List<Pair<EventCopy, String>> = emptyList()

    /** Forget this copy's pending update once it has been pushed out. */
    fun clearRemoteUpdate(copy: EventCopy) {}

    /**
     * Record [fingerprint] as sent for an event to a source.
     */
    fun markSent(sourceId: String, eventId: String, fingerprint: String) {}

    /** Carry out queued device-calendar deletes. */
    suspend fun carryOutPhoneDeletes(): PhoneDeleteResult = PhoneDeleteResult.Done

    /**
     * Start observing the device calendar for changes.
     */
    fun startOsCalendarObserver(onChange: () -> Unit)

    /** Stop observing. */
    fun stopOsCalendarObserver()

    /**
     * By default this getter always returns true and the setter discards the value, so a
     * repository that does not override it reports setup as already done.
     */
    var setupCompleted: Boolean
        get() = true
        set(completed) {}

    /**
     * Whether the default-alert introduction has been shown.
     */
    var defaultAlertsIntroduced: Boolean
        get() = true
        set(value) {}

    /**
     * The default returns BackgroundSyncSetting.default. The setter below discards the value, so
     * the setting never changes unless both are overridden.
     */
    var backgroundSyncSetting: BackgroundSyncSetting
        get() = BackgroundSyncSetting.default
        set(setting) {}

    /**
     * Null means no background sync has been recorded. By default it always returns null.
     */
    val lastBackgroundSync: BackgroundSyncRecord? get() = null

    /**
     * By default the record is discarded, so getLastBackgroundSync keeps returning null.
     */
    fun setLastBackgroundSync(record: BackgroundSyncRecord) {}

    /**
     * Whether location following is on. Off by default.
     */
    var followsLocation: Boolean
        get() = false
        set(value) {}

    /**
     * The last live place, if any.
     */
    val livePlace: LivePlace?
        get() = null

    /**
     * This accepts null. By default the value is discarded and livePlace stays null.
     */
    fun saveLivePlace(place: LivePlace?) {}

    /**
     * By default this getter always returns true and the setter discards the value.
     */
    var rotaEntersByDay: Boolean
        get() = true
        set(value) {}

    /** The selected region. */
    var selectedRegion: String
        get() = "United Kingdom — England & Wales"
        set(value) {}

    /**
     * By default this getter always returns false and the setter discards the value.
     */
    var alphaUnlocked: Boolean
        get() = false
        set(value) {}

    /** Whether help buttons are shown. */
    var helpButtonsShown: Boolean
        get() = true
        set(value) {}

    /**
     * The width of an hour column on the week schedule, or null when none is
     * remembered.
     */
    var weekHourWidth: Float?
        get() = null
        set(value) {}

    /**
     * By default this getter always returns NoBackup and the setter discards the value.
     */
    var backupMode: BackupMode
        get() = BackupMode.NoBackup
        set(value) {}

    /**
     * By default this is empty, and saving or deleting a source does nothing.
     */
    val dataSources: List<FeedDataSource> get() = emptyList()

    /**
     * By default this does nothing.
     */
    fun saveDataSource(source: FeedDataSource) {}

    /**
     * By default this does nothing, even for an unknown id.
     */
    fun deleteDataSource(id: String) {}

    /** Sync one feed now. */
    suspend fun syncFeedDataSource(source: FeedDataSource) {}

    /**
     * By default this is empty, and saving or deleting an account does nothing.
     */
    fun getCalendarAccounts(): List<CalendarAccount> = emptyList()

    /**
     * By default this does nothing.
     */
    fun saveCalendarAccount(account: CalendarAccount) {}

    /**
     * By default this does nothing, even for an unknown id.
     */
    fun deleteCalendarAccount(id: String) {}

    /** The sign-in in progress, if any. */
    fun getPendingSignIn(): PendingSignIn? = null

    /**
     * This accepts null. By default it does nothing and getPendingSignIn stays null.
     */
    fun savePendingSignIn(pending: PendingSignIn?) {}

    /** The calendars on one account, as last listed. */
    fun getRemoteCalendars(accountId: String): List<RemoteCalendar> = emptyList()

    /**
     * This replaces the stored list for one account. By default it does nothing and
     * getRemoteCalendars stays empty.
     */
    fun saveRemoteCalendars(accountId: String, calendars: List<RemoteCalendar>) {}

    /**
     * Where location searches are biased towards; a cold-start guess by
     * default.
     */
    val homeRegionBias: GeoLocation
        get() = HomeRegion.coldStart()

    /** Record a location the user picked. */
    fun recordLocationPick(location: GeoLocation) {}

    /**
     * The home area; a cold-start guess by default. See [HomeArea].
     */
    val homeArea: HomeArea
        get() =
            HomeArea(
                HomeRegion.coldStart(),
                false,
                HomeRegion.coldStartCountry(),
            )

    /**
     * The area the user chose to search, or null when none has been chosen.
     */
    val chosenSearchArea: SearchArea?
        get() = null

    /** Remember [area] as the search area, or null to forget it. */
    fun saveChosenSearchArea(area: SearchArea?) {}

    /**
     * The area the user named as their home, or null when they never did.
     */
    val namedHomeArea: SearchArea?
        get() = null

    /** Remember [area] as the home area. */
    fun saveNamedHomeArea(area: SearchArea) {}

    /**
     * The places this device knows by name.
     */
    val knownPlaces: List<KnownPlace>
        get() = emptyList()

    /** The user's time-zone periods. */
    suspend fun getUserTimeZonePeriods(): List<UserTimeZonePeriod> = emptyList()

    /** Add one time-zone period. */
    suspend fun addUserTimeZonePeriod(period: UserTimeZonePeriod) {}

    /** Delete one time-zone period. */
    suspend fun deleteUserTimeZonePeriod(id: String) {}

    /**
     * The saved places.
     */
    val savedPlaces: List<SavedPlace>
        get() = emptyList()

    /** Replace the saved places. */
    fun saveSavedPlaces(places: List<SavedPlace>) {}

    /**
     * The save keys the user has declined.
     */
    val declinedSaveKeys: Set<String>
        get() = emptySet()

    /** Replace the set of declined keys. */
    fun saveDeclinedSaveKeys(keys: Set<String>) {}

    /** The zone places. */
    val zonePlaces: List<ZonePlace>
        get() = emptyList()

    /** Replace the set of zone places. */
    fun saveZonePlaces(places: List<ZonePlace>) {}

    /**
     * The app-wide event defaults.
     */
    val appEventDefaults: AppEventDefaults
        get() = AppEventDefaults()

    /**
     * Store new event defaults.
     */
    suspend fun setAppEventDefaults(defaults: AppEventDefaults) {}

    /** Re-arm the alerts. */
    fun rearmAlerts() {}

    /**
     * By default this does nothing, so selfMemberId keeps returning null.
     */
    suspend fun adoptSelfMemberId(memberId: String) {}

}
