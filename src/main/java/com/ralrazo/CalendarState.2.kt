package com.ralrazo

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.referentialEqualityPolicy
import androidx.compose.runtime.setValue
import com.ralrazo.backup.platformBackupController
import com.ralrazo.backup.RestorePhase
import com.ralrazo.brand.BrandColors
import com.ralrazo.calendarsync.AccountSyncEngine
import com.ralrazo.calendarsync.platformAccountSyncRunner
import com.ralrazo.calendarsync.BrowserCalendarConnector
import com.ralrazo.calendarsync.platformBrowserSignInLauncher
import com.ralrazo.calendarsync.CalendarAccountsState
import com.ralrazo.calendarsync.deviceCalendarPermitted
import com.ralrazo.calendarsync.ExternalDeletes
import com.ralrazo.calendarsync.RepositoryPendingSignInStore
import com.ralrazo.calendarsync.RoutingCalendarConnector
import com.ralrazo.calendarsync.caldav.CalDavClient
import com.ralrazo.calendarsync.caldav.CalDavConnector
import com.ralrazo.calendarsync.caldav.CalDavDiscovery
import com.ralrazo.calendarsync.caldav.calDavHttpClient
import com.ralrazo.data.CreateEventRequest
import com.ralrazo.data.EventEditor
import com.ralrazo.data.EventRepository
import com.ralrazo.data.EventWriter
import com.ralrazo.data.StorageFullGuard
import com.ralrazo.data.location.SavedPlacesStore
import com.ralrazo.data.location.ZonePlacesStore
import com.ralrazo.drafts.DraftBook
import com.ralrazo.drafts.DraftKeeper
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventOwner
import com.ralrazo.models.EventRelation
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.models.SharingMember
import com.ralrazo.models.tagsOrNoTag
import com.ralrazo.models.units.Month
import com.ralrazo.search.EventSearch
import com.ralrazo.search.EventsSearch
import com.ralrazo.sharing.OnYourCalendar
import com.ralrazo.sharing.sync.PartnerEventsWatch
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.TagFilterState
import com.ralrazo.ui.colours.toColour
import com.ralrazo.ui.components.PartnerTags
import com.ralrazo.ui.new_event.NewEventTags
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Clock
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus
import kotlinx.datetime.number
import org.layeredencryption.platformCryptoProvider

/**
 * Holds the calendar screen's state as Compose snapshot state and owns the background work started
 * for it. The repository is supplied from outside, and clock is injectable so tests can fix the
 * current time.
 */
class CalendarState(
    val repository: EventRepository,
    private val clock: Clock = Clock.System,
    /** Dispatcher for disk writes made while importing. */
    private val importWrites: CoroutineDispatcher = Dispatchers.Default,
) {
    private val savedPlaces = SavedPlacesStore(repository)

    val zonePlaces = ZonePlacesStore(repository)

    /**
     * The lifetime of every piece of background work this `CalendarState` starts.
     *
     * A failing child goes to the handler rather than cancelling its siblings.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            CoroutineExceptionHandler { _, error -> reportWindowFailure(error) },
    )

    /** Window requests made so far. */
    private val windowRequests = AtomicInteger(0)

    /** Window requests that have returned. */
    private val windowRequestsServed = AtomicInteger(0)

    /** Lets only one window read run at a time. */
    private val windowLoader = Mutex()

    private val windowReads = AtomicInteger(0)

    /** Whether a loaded window has been handed to the screen. */
    private val windowShowing = AtomicBoolean(false)

    /** Window changes applied in place. */
    private val windowChangesInPlace = AtomicInteger(0)

    /** When this state was opened, as a monotonic mark. */
    private val openedAt = TimeSource.Monotonic.markNow()

    /** Window loads that failed. */
    private val windowLoadFailures = AtomicInteger(0)

    /**
     * Read once so that today, currentMonth, selectedDay and the first feed bounds all start from
     * the same date, even if midnight passes while these properties are being built.
     */
    private val now: LocalDate = currentDate()
    /**
     * selectedDay holds only the day of the month. The month and year it belongs to come from
     * currentMonth.
     */
    private var today by mutableStateOf(now)
    private var currentTime by mutableStateOf(currentDateTime())
    private var currentMonth by mutableStateOf(Month(now.monthNumber, now.year))
    private var selectedDay by mutableStateOf(now.dayOfMonth)

    /**
     * The checks run in order. A pending encrypted restore or pending permissions send the person
     * to setup even when setup has already completed.
     */
    var shownTab by
            mutableStateOf(
                when {
                    // A pending encrypted restore goes through setup first.
                    platformBackupController().restorePhase() ==
                        RestorePhase.EncryptedPending -> Tab.SetupWizard
                    // So do permissions that are still pending.
                    platformBackupController().permissionsPending() -> Tab.SetupWizard
                    // Reached only when no encrypted restore and no permission is pending.
                    repository.setupCompleted -> Tab.Calendar
                    else -> Tab.SetupWizard
                },
            )
        private set

    // The tab to return to.
    var returnTab by mutableStateOf(shownTab)
        private set

    // The help guide over the whole screen. Null when no guide is showing.
    var helpGuide by mutableStateOf<HelpGuide?>(null)
        private set

    // The one-time introduction to default alerts, shown once setup has completed and the
    // introduction has not been given yet.
    var showDefaultAlertsIntro by
            mutableStateOf(repository.setupCompleted && !repository.defaultAlertsIntroduced)
        private set

    // Month / Year / Planner — the view the Calendar tab is in. In-memory only, so every fresh open
    // lands on Month.
    var calendarViewMode by mutableStateOf(CalendarViewMode.Month)
        private set

    // What the planner's week-day columns line up under.
    var plannerAlign by mutableStateOf(PlannerAlign.DaysOfWeek)
        private set

    // The planner's search query.
    var yearSearchQuery by mutableStateOf("")
        private set

    // Whether the day-detail rail is collapsed.
    var dayRailHidden by mutableStateOf(false)
        private set

    // The day whose detail sheet is open, if any.
    var daySheetDate by mutableStateOf<LocalDate?>(null)
        private set

    // Whether the day sheet's scrim reaches over the header.
    var daySheetScrimOverHeader by mutableStateOf(false)
        private set

    // Where the view-mode switch's thumb sits along its track, as a [0,1] fraction. Plain storage
    // rather than state: the thumb is moved imperatively. NaN until the switch is first seen.
    private var viewSwitchThumb = Float.NaN

    // The last scanned code, waiting to be used.
    var pendingScannedCode by mutableStateOf<String?>(null)
        private set

    // Whether to open code entry on arrival.
    var typeCodeOnArrival by mutableStateOf(false)
        private set

    // Bumped so views that read app defaults from [repository], which is not snapshot state,
    // recompose.
    var appDefaultsRevision by mutableStateOf(0)
        private set

    // The tapped occurrence: the series and the date it was tapped on.
    var selectedOccurrence by
            mutableStateOf<Pair<EventSeries, LocalDate>?>(null, neverEqualPolicy())
        private set

    // A calendar entry tapped inside a group, viewed on top of the group's sheet.
    var selectedInnerEventDetail by
            mutableStateOf<Pair<EventSeries, LocalDate>?>(null, neverEqualPolicy())
        private set

    // neverEqualPolicy so re-opening the SAME event still counts as a change.
    var editingEvent by mutableStateOf<EventSeries?>(null, neverEqualPolicy())
        private set

    // Which occurrence the editor is splitting a repeating series at; null opens the series whole.
    private var editorSplitAt by mutableStateOf<LocalDate?>(null)

    // A split picked before the save that will carry it.
    private var pendingEditorSplit by mutableStateOf<Pair<String, LocalDate>?>(null)

    // A whole-series save waiting on the person's answer. Null when there is nothing to ask.
    private var pendingWholeSeriesSave by mutableStateOf<EventSeries?>(null)

    private var newEventStartDate by mutableStateOf<LocalDate?>(null)
    private var newEventTags by mutableStateOf<NewEventTags>(NewEventTags.none)
    private var tagStepKind by mutableStateOf<TagStepKind?>(null)
    private var tagStepPicks by mutableStateOf(emptyList<EventTag>())
    var newEventPrefill by mutableStateOf<Pair<EventSeries, LocalDate>?>(null)
        private set

    // What the "New …" capture path is creating — event / task / reminder.
    var newCalendarItemKind by mutableStateOf(CalendarItemKind.Event)
        private set

    private var showTagPickerForNewEvent by mutableStateOf(false)
    private var showDescribeItForNewEvent by mutableStateOf(false)
    private var newEventParsedForm by mutableStateOf<ParsedForm?>(null)

    // What relation a new event would record to its anchor — and that anchor. Null for any event
    // that isn't part of the tree.
    private var pendingChildRelation by mutableStateOf<EventRelation?>(null)
    private var pendingParentEventId by mutableStateOf<String?>(null)
    private var pendingParentDslRule by mutableStateOf<String?>(null)

    // The parent the editing sheet is opened over, if any.
    var pendingParentEvent by mutableStateOf<EventSeries?>(null, neverEqualPolicy())

    // neverEqualPolicy so the same row still opens when tapped again.
    private var pendingDraftParent by
            mutableStateOf<Pair<EventSeries, LocalDate>?>(null, neverEqualPolicy())

    // Seeded from the setting and the device's calendar permission.
    private var osCalendarSyncEnabled by
            mutableStateOf(repository.osSyncEnabled && deviceCalendarPermitted())

    // Seeded from the repository's stored tags.
    private var tags by mutableStateOf(repository.yourTags())

    // Built on first use.
    val calDavClient by lazy { CalDavClient(calDavHttpClient()) }

    // Built on first use, from one engine so every connector shares its tokens, credentials and
    // event syncs.
    val calendarAccounts: CalendarAccountsState by
            lazy {
                val engine = AccountSyncEngine(settings = repository)
                val tokens = engine.tokens
                val credentials = engine.credentials
                val tokenEndpoint = engine.tokenEndpoint
                val eventSyncs = engine.eventSyncs
                // googleAuthorizerFor ignores its argument, so every account gets the engine's
                // single Google authorizer.
                CalendarAccountsState(
                        settings = repository,
                        scope = scope,
                        connector =
                                RoutingCalendarConnector(
                                        browser =
                                                BrowserCalendarConnector(
                                                        credentials = credentials,
                                                        tokenCache = tokens,
                                                        tokenEndpoint = tokenEndpoint,
                                                        launcher = platformBrowserSignInLauncher(),
                                                        cryptoProvider = platformCryptoProvider(),
                                                        pending = RepositoryPendingSignInStore(repository),
                                                        eventSyncs = eventSyncs,
                                                        itemsOwnedBy = { calendarId -> itemsOwnedBy(calendarId) },
                                                        googleAuthorizer = engine.googleAuthorizer,
                                                        googleAuthorizerFor = { _ -> engine.googleAuthorizer },
                                                ),
                                        caldav =
                                                CalDavConnector(
                                                        client = calDavClient,
                                                        discovery = CalDavDiscovery(calDavClient),
                                                        tokenCache = tokens,
                                                ),
                                ),
                        eventSyncs = eventSyncs,
                        tags = { tags },
                        onAccountMutated = { refreshEvents() },
                        accountSyncRunner = platformAccountSyncRunner(),
                )
            }

    // Keeps the mirror in step with calendars deleting on their own.
    private val externalDeletes by lazy {
        // calendarAccounts is passed as a lambda, so building ExternalDeletes does not build the
        // account state. That is built only when the lambda is first called.
        ExternalDeletes(repository, { calendarAccounts }, scope) { refreshEvents() }
    }

    private var copyConflicts by mutableStateOf<Map<String, IdentityConflict>>(emptyMap())
    private var reviewTotal by mutableStateOf(0)

    var tagFilter: TagFilterState by mutableStateOf(TagFilterState.None)
        private set

    /** The owner chosen for viewing, or `null` for everyone. */
    var selectedOwnerId: String? by mutableStateOf(null)
        private set

    /** The calendar window as this state last loaded it. */
    private var loadedEventsValue: Map<LocalDate, List<EventInstance>> by
            mutableStateOf(emptyMap(), referentialEqualityPolicy())

    /** Bumped on every events refresh. */
    private var eventsRevision by mutableIntStateOf(0)

    /** The loaded window as shown: crossed-out invitations marked, days with nothing dropped. */
    private val events by
            derivedStateOf(referentialEqualityPolicy()) {
                // Read once into a local. Inside derivedStateOf this registers the set as an
                // input, and later changes to it recompute the shown window.
                val crossedOut = crossedOutInvites
                loadedEvents
                        .mapValues { (_, dailyEvents) ->
                            shownOn(dailyEvents)
                                    .map { event ->
                                        if (event.id in crossedOut) {
                                            // A copy is made instead of changing the loaded
                                            // instance, so loadedEvents still holds the
                                            // un-crossed-out form.
                                            event.copy(crossedOut = true)
                                        } else event
                                    }
                        }
                        .filterValues { it.isNotEmpty() }
            }

    /** Ids of the invitations crossed out on this device, held in memory. */
    private var crossedOutInvites: Set<String> by mutableStateOf(emptySet())

    /** Where each invitation copy came from. */
    private var inviteCopies: Map<String, InviteCopy> by mutableStateOf(emptyMap())
    /**
     * Holds both the light and the dark muted brand colours, so one value serves either theme.
     */
    private val BusyColour = ColourLightDark(BrandColors.Light.muted.toColour(), BrandColors.Dark.muted.toColour())

    /** Who this device answers as. Null until known. */
    private var selfMemberId by mutableStateOf<String?>(null)

    /** Replies to invitations, by event id. */
    private var eventResponses by mutableStateOf<Map<String, MemberResponse>>(emptyMap())

    /** The partner-copied tag ids seen so far. */
    private var knownPartnerTagIds by mutableStateOf<Set<String>>(emptySet())

    /**
     * The cached sharing group's members (empty before the first sync, or outside a group).
     * The partner is the member who isn't flagged `isSelf`.
     */
    var sharingMembers by mutableStateOf<List<SharingMember>>(emptyList())
        private set

    /** The other members of the sharing group, each with the tags on their events in the window. */
    val partners by
            derivedStateOf {
                // Only events with an owner count; your own have none. Each event adds its whole
                // tag list. Example: member A with events tagged [t1] and [t1, t2] yields [[t1],
                // [t1, t2]]. That is flattened and de-duplicated by id below to [t1, t2].
                val tagsByMember =
                        loadedEvents
                                .values
                                .flatten()
                                .mapNotNull { e -> e.owner?.let { it.memberId to e.event.tagsOrNoTag() } }
                                .groupBy({ it.first }, { it.second })
                // The member flagged isSelf is dropped. Before the first sync sharingMembers is
                // empty, so partners is empty too.
                sharingMembers.filterNot { it.isSelf }.map { member ->
                    PartnerTags(
                            owner = EventOwner(memberId = member.memberId, displayName = member.displayName),
                            tags = tagsByMember[member.memberId].orEmpty().flatten().distinctBy { it.id },
                    )
                }
            }

    /**
     * The unified filter menu's tag list: YOUR tags plus every visible tag that isn't yours.
     * Derived from what's actually in the window.
     */
    val filterTags by
            derivedStateOf {
                // Only events shown as yours; a partner's event shown on your calendar carries your
                // tags, minus the known partner ones.
                val shownEvents =
                        loadedEvents
                                .values
                                .flatten()
                                .filter { it.owner == null || isOnYourCalendar(it) }
                                .map { e ->
                                    if (e.owner == null) e
                                    else
                                            OnYourCalendar.withYourTags(
                                                    e,
                                                    tags.filter { it.id !in knownPartnerTagIds },
                                            )
                                }
                // Collected into a set of ids, so a tag seen on many events is counted once.
                val tagsInWindow =
                        shownEvents
                                .flatMapTo(mutableSetOf()) { e ->
                                    e.event.tagsOrNoTag().map { it.id }
                                }
                // The tag picked in a single-tag filter stays in the list even when no event in
                // the window carries it.
                val activeTagId = (tagFilter as? TagFilterState.SingleTag)?.tagId
                // Your tags keep their own order, and tags from theirTagsYouLack are appended
                // after them.
                tags.filter { it.id in tagsInWindow || it.id == activeTagId } + theirTagsYouLack(shownEvents)
            }

    private val eventSearch = EventSearch(repository.semanticEventIndex)

    /** One loader per state, like [eventSearch]'s index. */
    private val eventsSearch = EventsSearch(
        scope = scope,
        eventSearch = eventSearch,
        // Read live on every search.
        now = { currentTime },
        loadEvents = { from, to -> shownInFeed(flattenEventMap(attributed(repository.getEvents(from, to)))) },
    )

    /**
     * The two feeds grow in opposite directions: upcoming from nextUpcomingLoadStart forward, past
     * from nextPastLoadEnd backward.
     */
    var upcomingEventFeed by mutableStateOf<List<EventInstance>>(emptyList())
        private set
    var pastEventFeed by mutableStateOf<List<EventInstance>>(emptyList())
        private set
    /**
     * The upcoming feed starts at today and the past feed ends the day before. Today's events are
     * loaded by the upcoming feed only, never by both.
     */
    private var nextUpcomingLoadStart by mutableStateOf(today)
    private var nextPastLoadEnd by mutableStateOf(today.minus(DatePeriod(days = 1)))
    var upcomingFeedLoading by mutableStateOf(false)
        private set
    var pastFeedLoading by mutableStateOf(false)
        private set
    var upcomingFeedSettled by mutableStateOf(false)
        private set
    var pastFeedSettled by mutableStateOf(false)
        private set
    /**
     * Each feed has its own lock, so loading one direction never waits on the other.
     */
    private val upcomingFeedLock = Mutex()
    private val pastFeedLock = Mutex()
    var userTimeZonePeriods by mutableStateOf<List<TimeZonePeriod>>(emptyList())
        private set

    /**
     * Kotlin runs initialisers and init blocks in declaration order, so every property declared
     * below this block is still uninitialised when it runs. Anything refreshEvents or
     * reloadUserTimeZonePeriods touches synchronously must be declared above it.
     */
    init {
        Logger.debug(LogTags.CALENDAR_STATE, "Calendar ${hashCode()} opened, loading its window")
        refreshEvents()
        reloadUserTimeZonePeriods()
        // Partner content changed: reload what depends on it.
        PartnerEventsWatch.observe {
            // Member and tag reloads are launched on scope, so the callback does not wait for
            // them. If one fails, it goes to the scope's handler and leaves the other running.
            scope.launch { reloadSharingMembers() }
            scope.launch { reconcileTags() }
            // The bump and the refresh run inside the callback itself. Views that read defaults
            // straight from repository recompose even though those values are not snapshot state.
            appDefaultsRevision = appDefaultsRevision + 1
            refreshEvents()
        }
    }

    var tagToEdit by mutableStateOf<EventTag?>(null)
        private set
    /**
     * These values are copied from repository once, at construction. A later change to the stored
     * value is not reflected here unless the property is assigned again.
     */
    var selectedRegion by mutableStateOf(repository.selectedRegion)
        private set
    var alphaUnlocked by mutableStateOf(repository.alphaUnlocked)
        private set
    var helpButtonsShown by mutableStateOf(repository.helpButtonsShown)
        private set
    var weekHourWidth by mutableStateOf(repository.weekHourWidth)
        private set
    var dataSources by mutableStateOf(repository.dataSources)
        private set
    var selectedEventGroup by mutableStateOf<EventSeries?>(null, neverEqualPolicy())
        private set
    var pickedShiftId by mutableStateOf<String?>(null)
        private set
    var rotaCodes by mutableStateOf(repository.rotaCodes())
        private set
    var rotaEntersByDay by mutableStateOf(repository.rotaEntersByDay)
        private set
    var rotaSelectedShiftId by mutableStateOf<String?>(null)
        private set
    /**
     * Starts on the month of today as it was at construction.
     */
    var rotaMonth by mutableStateOf(Month(today.month.number, today.year))
        private set
    var newEventAnchor by mutableStateOf<LocalDate?>(null)
        private set
    var eventGroupWizard by mutableStateOf<EventGroupWizard?>(null)
        private set
    /**
     * Set to true by storageGuard when a write fails for lack of space. Nothing in this class sets
     * it back to false.
     */
    var storageFull by mutableStateOf(false)
        private set

    // Raises [storageFull] when a write fails for lack of space.
    private val storageGuard = StorageFullGuard { _, _ -> storageFull = true }

    /**
     * draftKeeper below needs draftBook, so this declaration must stay above it.
     */
    val draftBook = DraftBook(repository)
    val draftKeeper = DraftKeeper(draftBook, repository, onRestore = ::restoreDraft)

    var restoringForm by mutableStateOf<ParsedForm?>(null)
        private set
    var reopenedAfterClose by mutableStateOf(false)
        private set
    var icsFileImport by mutableStateOf<IcsFileImport?>(null)
        private set
    var receivedInvite by mutableStateOf<ReceivedInvite?>(null)
        private set
    /**
     * Atomic, so its value can be checked and set from any thread without a lock.
     */
    private val icsImportRunning = AtomicBoolean(false)
    var shiftDayEdit by mutableStateOf<LocalDate?>(null)
        private set

    /**
     * The writer refreshes the loaded window after each delete, reparent and single-variant
     * promotion, so the screen shows the change. Updates and additions go through updateEvent,
     * addEventAsVariant and addContinuationEvent instead.
     */
    val editor = EventEditor(
        object : EventWriter {
            override fun findSeries(id: String): EventSeries? = findRawEvent(id)

            override fun updateSeries(id: String, updated: EventSeries) {
                updateEvent(id, updated)
            }

            override fun addVariant(
                request: CreateEventRequest,
                baseEventId: String,
                relation: EventRelation,
            ): EventSeries = addEventAsVariant(request, baseEventId, relation)

            override fun addContinuation(request: CreateEventRequest, previousSegmentId: String): EventSeries =
                addContinuationEvent(request, previousSegmentId)

            // Scans every raw event. It matches only continuations whose parentId is rootId
            // itself.
            override fun findContinuationsOf(rootId: String): List<EventSeries> =
                repository.allRawEvents.filter {
                    it.relation == EventRelation.Continuation && it.parentId == rootId
                }

            // repository.deleteEvent takes the date before the id, the reverse of this method's
            // parameter order.
            override fun deleteSeries(id: String, on: LocalDate) {
                repository.deleteEvent(on, id)
                refreshEvents()
            }

            override fun promoteVariantsToStandalone(baseEventId: String) {
                repository.promoteVariantsToStandalone(baseEventId)
            }

            override fun reparentVariant(variantId: String, fromBaseId: String, toBaseId: String) {
                repository.reparentVariant(variantId, fromBaseId, toBaseId)
                refreshEvents()
            }

            override fun promoteVariantToStandalone(variantId: String, baseEventId: String) {
                repository.promoteVariantToStandalone(variantId, baseEventId)
                refreshEvents()
            }
        },
    )

    /**
     * A plain set, not snapshot state, so changing it never triggers recomposition.
     */
    private val unsavedDayVariantIds = mutableSetOf<String>()

    var pendingAttachOffer by mutableStateOf<AttachOffer?>(null)
        private set
}
