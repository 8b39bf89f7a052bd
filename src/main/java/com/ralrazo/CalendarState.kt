package com.ralrazo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.referentialEqualityPolicy
import androidx.compose.runtime.setValue
import com.example.cal.RuleFactory
import com.example.cal.RuleOutput
import com.example.cal.ics.IcsEvent
import com.ralrazo.alpha.AlphaPin
import com.ralrazo.backup.RestorePhase
import com.ralrazo.backup.platformBackupController
import com.ralrazo.brand.BrandColors
import com.ralrazo.calendarsync.AccountSyncEngine
import com.ralrazo.calendarsync.BrowserCalendarConnector
import com.ralrazo.calendarsync.CalendarAccountsState
import com.ralrazo.calendarsync.ExternalDeletes
import com.ralrazo.calendarsync.ExternalEventSync
import com.ralrazo.calendarsync.RepositoryPendingSignInStore
import com.ralrazo.calendarsync.RoutingCalendarConnector
import com.ralrazo.calendarsync.caldav.CalDavClient
import com.ralrazo.calendarsync.caldav.CalDavConnector
import com.ralrazo.calendarsync.caldav.CalDavDiscovery
import com.ralrazo.calendarsync.caldav.calDavHttpClient
import com.ralrazo.calendarsync.deviceCalendarPermitted
import com.ralrazo.calendarsync.platformAccountSyncRunner
import com.ralrazo.calendarsync.platformBrowserSignInLauncher
import com.ralrazo.data.ConflictChoice
import com.ralrazo.data.CopyConflict
import com.ralrazo.data.CreateEventRequest
import com.ralrazo.data.EventEditor
import com.ralrazo.data.EventRepository
import com.ralrazo.data.EventRepositoryFactory
import com.ralrazo.data.EventWriter
import com.ralrazo.data.RuleLoop
import com.ralrazo.data.StorageFullGuard
import com.ralrazo.data.TagDeletion
import com.ralrazo.data.TagEventChoice
import com.ralrazo.data.TagEventCounts
import com.ralrazo.data.UnseenReference
import com.ralrazo.data.asCreateEventRequest
import com.ralrazo.data.isStorageFull
import com.ralrazo.data.location.Location
import com.ralrazo.data.location.SavedPlaces
import kotlinx.datetime.DayOfWeek
import com.ralrazo.ui.screens.setup_wizard.BirthdayCandidate
import com.ralrazo.ui.screens.setup_wizard.buildBirthdayCandidates
import com.ralrazo.ui.screens.setup_wizard.withSetupChoice
import com.ralrazo.ui.screens.setup_wizard.components.DEFAULT_TAGS
import com.ralrazo.ui.screens.AddAlertUiState
import com.ralrazo.ui.screens.toDefaultAlert
import com.ralrazo.ui.screens.saveDefaultAlerts
import com.ralrazo.ui.screens.WORK_EVENT_NAME
import com.ralrazo.ui.new_event.getDefaultColour
import com.ralrazo.data.location.SavedPlacesStore
import com.ralrazo.data.location.ZonePlacesStore
import com.ralrazo.data.tickTask
import com.ralrazo.datasource.FeedDataSource
import com.ralrazo.datatypes.TreeSet
import com.ralrazo.drafts.DraftBook
import com.ralrazo.drafts.DraftCodec
import com.ralrazo.drafts.DraftKeeper
import com.ralrazo.drafts.EventJourney
import com.ralrazo.drafts.GroupJourney
import com.ralrazo.drafts.RestoredForm
import com.ralrazo.drafts.StoredDraft
import com.ralrazo.drafts.draftParentId
import com.ralrazo.drafts.toFormState
import com.ralrazo.drafts.withoutDraftParent
import com.ralrazo.dsl.boundRule
import com.ralrazo.help.HelpGuide
import com.ralrazo.helper.Uuid
import com.ralrazo.ics.IcsFileImportResult
import com.ralrazo.ics.SourceFields
import com.ralrazo.ics.foundLinks
import com.ralrazo.ics.icsCategoriesNeedingTags
import com.ralrazo.ics.icsCategoryTagColour
import com.ralrazo.ics.parseIcsFileImport
import com.ralrazo.ics.toEventSeries
import com.ralrazo.link.ScannedPayload
import com.ralrazo.localisation.regionConfigFor
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.DeltaField
import com.ralrazo.models.datesBetween
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventAudience
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventLink
import com.ralrazo.models.EventLinks
import com.ralrazo.models.EventOwner
import com.ralrazo.models.EventRelation
import com.ralrazo.models.EventResponse
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.models.EventTasks
import com.ralrazo.models.InnerEventAnchor
import com.ralrazo.models.OccurrenceKey
import com.ralrazo.models.PhoneNumber
import com.ralrazo.models.RecurrenceAnchor
import com.ralrazo.models.SharingMember
import com.ralrazo.models.TagDefaults
import com.ralrazo.models.UserTimeZonePeriod
import com.ralrazo.models.ViewVisibility
import com.ralrazo.models.combineTagDefaults
import com.ralrazo.models.dayAfterEdit
import com.ralrazo.models.emptyAlertSet
import com.ralrazo.models.time
import com.ralrazo.models.hasTag
import com.ralrazo.models.isAnyVariant
import com.ralrazo.models.isDateSpan
import com.ralrazo.models.isGroupBase
import com.ralrazo.models.offsetDaysFor
import com.ralrazo.models.repeatsWithinDay
import com.ralrazo.models.spanEndDateFor
import com.ralrazo.models.tagsOrNoTag
import com.ralrazo.models.timesFromRule
import com.ralrazo.models.units.Month
import com.ralrazo.save.PendingEditorSplit
import com.ralrazo.save.PendingWholeSeriesSave
import com.ralrazo.search.EventSearch
import com.ralrazo.search.EventsSearch
import com.ralrazo.search.isUpcomingAt
import com.ralrazo.sharing.Clashes
import com.ralrazo.sharing.OnYourCalendar
import com.ralrazo.sharing.OnYourCalendarStatus
import com.ralrazo.sharing.PartnerAnswer
import com.ralrazo.sharing.answerEventLink
import com.ralrazo.sharing.eventlink.InviteCalendar
import com.ralrazo.sharing.eventlink.ReceivedEvent
import com.ralrazo.sharing.forgetCancelledDate
import com.ralrazo.sharing.putEventLinkOnCalendar
import com.ralrazo.sharing.receivedEventLinks
import com.ralrazo.sharing.sync.PartnerEventsWatch
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.TagFilterState
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.toColour
import com.ralrazo.ui.colours.withOnlyTag
import com.ralrazo.ui.colours.withTagHidden
import com.ralrazo.ui.colours.withTagToggled
import com.ralrazo.ui.components.PartnerTags
import com.ralrazo.ui.new_event.ContainingEvent
import com.ralrazo.ui.new_event.NewEventFormState
import com.ralrazo.ui.new_event.NewEventTags
import com.ralrazo.ui.new_event.PeopleChoices
import com.ralrazo.ui.new_event.containmentLengthMinutes
import com.ralrazo.ui.new_event.findContainingEvent
import com.ralrazo.ui.screens.event_group.EventGroupWizardState
import com.ralrazo.ui.screens.event_group.RotaCodes
import com.ralrazo.ui.screens.event_group.shiftsOf
import com.ralrazo.ui.screens.event_group.splitRule
import com.ralrazo.ui.screens.event_group.toggledRotaRule
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.daysUntil
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.number
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import org.layeredencryption.platformCryptoProvider

/**
 * The Tabs whose screen is drawn as an overlay on top of the primary surface rather
 * than as the page itself.
 */
internal val OverlayTabs = setOf(
    Tab.NewEvent, Tab.NewEventGroup, Tab.EventGroupDetail, Tab.RotaDetail, Tab.EventDetail, Tab.InnerEventDetail,
    Tab.IcsImportPreview, Tab.ReceivedInvite,
)

/** The Tabs that live under "More". */
private val MORE_PAGES = setOf(
    Tab.More, Tab.Drafts, Tab.WaitingInvites, Tab.NotificationHistory, Tab.Settings, Tab.Tags,
    Tab.SavedPlaces, Tab.ZoneChange, Tab.CalendarSync,
    Tab.NotificationSettings, Tab.DefaultAlerts, Tab.NotesSettings,
    Tab.DataSources, Tab.CountrySettings, Tab.Sharing, Tab.LinkedDevices, Tab.RedeemCode, Tab.ScanAnything, Tab.SyncServer, Tab.Colours, Tab.OtherNames, Tab.DeveloperLogs, Tab.AppUpdate, Tab.AlphaUpdate, Tab.About, Tab.SendFeedback,
    Tab.Licences, Tab.Help,
)

/**
 * Index 0 is January, so a 1-based month number needs one subtracted.
 */
internal val MONTH_SHORT = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

/**
 * Monday-first order, as in the ISO week.
 */
internal val DAY_HEADERS = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

/** One-letter weekday initials. */
internal val DAY_HEADERS_SHORT = listOf("M", "T", "W", "T", "F", "S", "S")

internal val DAY_FULL = listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")

internal val Tab.isUnderMore: Boolean get() = this in MORE_PAGES

/**
 * The occurrence closest to [near] among [occurrences]: the first on or after it,
 * else the latest before it, else [fallback].
 */
internal fun nearestOccurrence(occurrences: Collection<LocalDate>, near: LocalDate, fallback: LocalDate): LocalDate =
    occurrences.filter { it >= near }.minOrNull()
        ?: occurrences.maxOrNull()
        ?: fallback

/**
 * Wrap an event title onto lines of at most [charsPerLine] characters, breaking
 * between words. A word longer than a line is truncated with an ellipsis; and a
 * single-character trailing line is pulled up to the previous one so a stray letter
 * never hangs alone.
 */
internal fun wrapTitle(title: String, charsPerLine: Int = 9): String {
    // An empty title gives no lines, so the result is an empty string.
    val words = title.split(" ")
    val lines = mutableListOf<String>()
    var current = ""
    for (word in words) {
        val candidate = if (current.isEmpty()) word else "$current $word"
        if (candidate.length <= charsPerLine) {
            current = candidate
        } else {
            if (current.isNotEmpty()) lines.add(current)
            // An overlong word keeps charsPerLine minus one characters plus the ellipsis, so it
            // fills one line: with 9, "Wednesdays" becomes "Wednesda…". charsPerLine must be at
            // least 1, since take throws on a negative count.
            current = if (word.length > charsPerLine) word.take(charsPerLine - 1) + "…" else word
        }
    }
    if (current.isNotEmpty()) lines.add(current)
    // Don't leave a one-character word stranded on its own line: pull it up a line.
    if (lines.size >= 2 && lines.last().length == 1) {
        // The merged line can run past charsPerLine; for example, "Wednesday a" is 11 characters.
        val tail = lines.removeLast()
        lines[lines.lastIndex] = lines.last() + " " + tail
    }
    return lines.joinToString("\n")
}

/**
 * Map an inner event's stored timing anchor and offset onto an [InnerEventAnchor] and
 * a minute offset. A BEFORE_END offset is measured from the end, so the duration is added.
 * Returns null when there is no offset or the anchor is unknown.
 */
internal fun relativeAnchorOf(timingAnchor: String?, offsetMinutes: Int?, durationMinutes: Int): Pair<InnerEventAnchor, Int>? {
    // A null offset gives null even when the anchor is known.
    val offset = offsetMinutes ?: return null
    // For example, BEFORE_END with offset 15 and duration 60 gives FromEnd with 75.
    return when (timingAnchor) {
        "AFTER_START" -> InnerEventAnchor.FromStart to offset
        "BEFORE_END" -> InnerEventAnchor.FromEnd to offset + durationMinutes
        else -> null
    }
}

/**
 * Holds the calendar screen's state as Compose snapshot state and owns the background work started
 * for it. The repository is supplied from outside, and clock is injectable so tests can fix the
 * current time.
 */
class CalendarState(
    val repository: EventRepository = EventRepositoryFactory.createDefault(),
    private val clock: Clock = Clock.System,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    /** Dispatcher for disk writes made while importing. */
    private val importWrites: CoroutineDispatcher = Dispatchers.Default

    val savedPlaces = SavedPlacesStore(repository)

    val zonePlaces = ZonePlacesStore(repository)

    /**
     * The lifetime of every piece of background work this `CalendarState` starts.
     *
     * A failing child goes to the handler rather than cancelling its siblings.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + dispatcher +
            CoroutineExceptionHandler { _, error -> reportBackgroundFailure(error) },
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
    var today by mutableStateOf(now)
        private set
    private var currentTime by mutableStateOf(currentDateTime())
    var currentMonth by mutableStateOf(Month(now.monthNumber, now.year))
    var selectedDay by mutableStateOf(now.dayOfMonth)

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

    // The tab the event form was opened from, which its Cancel and child saves go back to.
    private var formOpener: Tab? = null

    // The help guide over the whole screen. Null when no guide is showing.
    var helpGuide by mutableStateOf<HelpGuide?>(null)

    // The one-time introduction to default alerts, shown once setup has completed and the
    // introduction has not been given yet.
    var showDefaultAlertsIntro by
            mutableStateOf(repository.setupCompleted && !repository.defaultAlertsIntroduced)
        private set

    // Month / Year / Planner — the view the Calendar tab is in. In-memory only, so every fresh open
    // lands on Month.
    var calendarViewMode by mutableStateOf(CalendarViewMode.Month)

    // What the planner's week-day columns line up under.
    var plannerAlign by mutableStateOf(PlannerAlign.DaysOfWeek)

    // The planner's search query.
    var yearSearchQuery by mutableStateOf("")

    // Whether the day-detail rail is collapsed.
    var dayRailHidden by mutableStateOf(false)

    // The day whose detail sheet is open, if any.
    var daySheetDate by mutableStateOf<LocalDate?>(null)

    // Whether the day sheet's scrim reaches over the header.
    var daySheetScrimOverHeader by mutableStateOf(false)

    // Where the view-mode switch's thumb sits along its track, as a [0,1] fraction. Plain storage
    // rather than state: the thumb is moved imperatively. NaN until the switch is first seen.
    internal var viewSwitchThumb = Float.NaN

    /** A scanned code waiting to be handled. */
    var pendingScannedCode by mutableStateOf<ScannedPayload?>(null)

    // Whether to open code entry on arrival.
    var typeCodeOnArrival by mutableStateOf(false)
        internal set

    // Bumped so views that read app defaults from [repository], which is not snapshot state,
    // recompose.
    var appDefaultsRevision by mutableStateOf(0)
        internal set

    /** The tapped occurrence open as a detail dialog, or null. */
    var selectedOccurrence: OpenOccurrence? by mutableStateOf(null, neverEqualPolicy())

    /** The selected occurrence as an (event, day) pair; setting it opens that day's occurrence. */
    var selectedEventDetail: Pair<EventSeries, LocalDate>?
        get() = selectedOccurrence?.let { it.event to it.at.date }
        set(value) {
            // A null pair clears the selection. Otherwise the day is wrapped as a RuleOutput, and
            // the getter reads the pair back out of selectedOccurrence, so the two properties
            // never disagree.
            selectedOccurrence = value?.let { (event, day) -> OpenOccurrence(event, RuleOutput(day)) }
        }

    /** The inner event whose tapped occurrence is open as a detail dialog. */
    var selectedInnerEventDetail: InnerEventDetail? by mutableStateOf(null, neverEqualPolicy())

    // neverEqualPolicy so re-opening the SAME event still counts as a change.
    var editingEvent by mutableStateOf<EventSeries?>(null, neverEqualPolicy())

    /** The occurrence the editor splits the series at, or null. */
    var editorSplitAt: RuleOutput? by mutableStateOf(null)

    /** A split save awaiting the user's answer, or null. */
    var pendingEditorSplit: PendingEditorSplit? by mutableStateOf(null)

    /** How many hosts currently show the every-event / this-event prompt. */
    internal var everyEventPromptHosts: Int = 0

    /** A full-series save awaiting its every/once answer, or null. */
    var pendingWholeSeriesSave: PendingWholeSeriesSave? by mutableStateOf(null)

    var newEventStartDate: LocalDate? by mutableStateOf(null)

    /** Per-slot event tags chosen for the new event. */
    var newEventTags: NewEventTags by mutableStateOf(NewEventTags())
        private set

    /**
     * Which slot ([CalendarItemKind.ONE_OFF]/[CalendarItemKind.EVERY]) the
     * tag pick in flight belongs to, or null when no pick is in flight.
     */
    var tagStepKind: CalendarItemKind? by mutableStateOf(null)
        private set

    /** The tags picked in the current tag step. */
    var tagStepPicks: List<EventTag> by mutableStateOf(emptyList())
        private set

    /** Prefill for a new event, seeded from an existing event. */
    var newEventPrefill: NewEventPrefill? by mutableStateOf(null)
        private set

    // What the "New …" capture path is creating — event / task / reminder.
    var newCalendarItemKind by mutableStateOf(CalendarItemKind.Event)
        private set

    /** True while the new-event tag-picker sheet is open. */
    var showTagPickerForNewEvent: Boolean by mutableStateOf(false)
        private set

    /** True while the new-event describe-it sheet is open. */
    var showDescribeItForNewEvent: Boolean by mutableStateOf(false)
        private set

    /** Parsed fields for the new-event create form. */
    var newEventParsedForm: NewEventFormState? by mutableStateOf(null)
        private set

    /** Pending relation for the next-created event, or null. */
    var pendingChildRelation: ChildRelation? by mutableStateOf(null)

    /** Parent id for the next-created child event, or null. */
    var pendingParentEventId: String? by mutableStateOf(null)

    /** The pending parent's rule, or null. */
    var pendingParentDslRule: String? by mutableStateOf(null)

    // The parent the editing sheet is opened over, if any.
    var pendingParentEvent by mutableStateOf<EventSeries?>(null, neverEqualPolicy())

    /** The live parent held for a draft parent tag, or null. */
    var pendingDraftParent: EventSeries? by mutableStateOf(null)
        private set

    // Seeded from the setting and the device's calendar permission.
    var osCalendarSyncEnabled by
            mutableStateOf(repository.osSyncEnabled && deviceCalendarPermitted())

    // Seeded from the repository's stored tags.
    var tags by mutableStateOf(repository.yourTags())
        internal set

    // Built on first use.
    val calDavClient by lazy { CalDavClient(calDavHttpClient()) }

    // Built on first use, from one engine so every connector shares its tokens, credentials and
    // event syncs.
    internal val calendarAccounts: CalendarAccountsState by
            lazy {
                val engine = AccountSyncEngine(repository = repository)
                val tokens = engine.tokens
                val credentials = engine.credentials
                val tokenEndpoint = engine.tokenEndpoint
                val eventSyncs = engine.eventSyncs
                CalendarAccountsState(
                        repository = repository,
                        scope = scope,
                        connector =
                                RoutingCalendarConnector(
                                        browser =
                                                BrowserCalendarConnector(
                                                        credentials = credentials,
                                                        tokens = tokens,
                                                        endpoint = tokenEndpoint,
                                                        launcher = platformBrowserSignInLauncher(),
                                                        crypto = platformCryptoProvider(),
                                                        pending = RepositoryPendingSignInStore(repository),
                                                        syncs = eventSyncs,
                                                        onNeedsReauth = { accountId -> markAccountNeedsReauth(accountId) },
                                                        googleAuthorizer = engine.googleAuthorizer,
                                                ),
                                        password =
                                                CalDavConnector(
                                                        client = calDavClient,
                                                        discovery = CalDavDiscovery(calDavClient),
                                                        tokens = tokens,
                                                ),
                                ),
                        eventSyncs = eventSyncs,
                        tags = { tags },
                        onEventsChanged = { refreshEvents() },
                        runner = platformAccountSyncRunner(),
                )
            }

    // Keeps the mirror in step with calendars deleting on their own.
    internal val externalDeletes by lazy {
        // calendarAccounts is passed as a lambda, so building ExternalDeletes does not build the
        // account state. That is built only when the lambda is first called.
        ExternalDeletes(repository, { calendarAccounts }, scope) { refreshEvents() }
    }

    /** Copy conflicts keyed by id. */
    var copyConflicts: Map<String, List<CopyConflict>> by mutableStateOf(emptyMap())
        private set
    /** How many conflicts there were when review began; 0 = not reviewing. See [startReviewingChanges]. */
    private var reviewTotal by mutableStateOf(0)

    var tagFilter: TagFilterState by mutableStateOf(TagFilterState.None)
        private set

    /** The owner chosen for viewing, or `null` for everyone. */
    var selectedOwnerId: String? by mutableStateOf(null)
        private set

    /** The calendar window as this state last loaded it. */
    private var loadedEventsValue: Map<LocalDate, List<EventInstance>> by
            mutableStateOf(emptyMap(), referentialEqualityPolicy())

    /** Bumped once per window put on screen. */
    private var eventsRevisionState by mutableIntStateOf(0)
    var eventsRevision: Int
        get() = eventsRevisionState
        private set(value) { eventsRevisionState = value }

    /** The loaded window as shown: crossed-out invitations marked, days with nothing dropped. */
    val events by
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

    var inviteCopies by mutableStateOf<Map<String, String>>(emptyMap())
        private set
    /**
     * Holds both the light and the dark muted brand colours, so one value serves either theme.
     */
    private val BusyColour = ColourLightDark(BrandColors.Light.muted.toColour(), BrandColors.Dark.muted.toColour())

    /** Which member you are. */
    private var selfMemberId by mutableStateOf(repository.selfMemberId())

    /** What each member has answered about each shared event, keyed by (event id, member id). */
    private var eventResponses by mutableStateOf(repository.eventResponses())

    /** The partner-copied tag ids seen so far. */
    private var knownPartnerTagIds by mutableStateOf<Set<String>>(emptySet())

    /** Guards the read and update of [knownPartnerTagIds]. */
    private val knownPartnerTagIdsLock = Mutex()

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

    val eventSearch = EventSearch(repository.getSemanticEventIndex())

    /** One loader per state, like [eventSearch]'s index. */
    val eventsSearch = EventsSearch(
        scope = scope,
        search = eventSearch,
        // Read live on every search.
        now = { currentTime },
        candidates = { from, to -> shownInFeed(attributed(repository.getEvents(from, to)).flattenEventMap()) },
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
        internal set
    var pastFeedSettled by mutableStateOf(false)
        internal set
    /**
     * Each feed has its own lock, so loading one direction never waits on the other.
     */
    private val upcomingFeedLock = Mutex()
    private val pastFeedLock = Mutex()

    /** Bumped on every feed reset, so a scan that started before one can tell. */
    private val feedResets = AtomicInteger(0)
    private var conflictLoadJob: Job? = null
    var userTimeZonePeriods: List<UserTimeZonePeriod> by mutableStateOf(emptyList())
        internal set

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
            scope.launch { sharingMembers = partnerCalendars(this@CalendarState) }
            scope.launch { loadTags() }
            // The bump and the refresh run inside the callback itself. Views that read defaults
            // straight from repository recompose even though those values are not snapshot state.
            appDefaultsRevision = appDefaultsRevision + 1
            refreshEvents()
        }
    }

    /** Id of the tag whose editor should open; `null` when none is pending. */
    var tagToEdit by mutableStateOf<String?>(null)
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
    var weekHourWidth: Float? by mutableStateOf(repository.weekHourWidth)
    var dataSources by mutableStateOf(repository.dataSources)
        private set
    private val selectedEventGroupState: MutableState<EventSeries?> = mutableStateOf(null, neverEqualPolicy())
    var selectedEventGroup by selectedEventGroupState
        private set
    var pickedShiftId by mutableStateOf<String?>(null)
        private set
    private val rotaCodesState: MutableState<Map<String, String>> = mutableStateOf(repository.rotaCodes())
    private val rotaEntersByDayState: MutableState<Boolean> = mutableStateOf(repository.rotaEntersByDay)
    private val rotaSelectedShiftIdState: MutableState<String?> = mutableStateOf(null)
    /**
     * Starts on the month of today as it was at construction.
     */
    private val rotaMonthState: MutableState<Month> = mutableStateOf(Month(today.month.number, today.year))
    // How the event being created was launched
    private val newEventAnchorState: MutableState<NewEventAnchor?> = mutableStateOf(null)
    // The create wizard's "group" step, present while creating an Event Group
    private val eventGroupWizardState: MutableState<EventGroupWizardState?> = mutableStateOf(null)
    /**
     * Set to true by storageGuard when a write fails for lack of space. Nothing in this class sets
     * it back to false.
     */
    var storageFull by mutableStateOf(false)
        private set

    /** Saves go through here, so a full phone surfaces as [storageFull]. */
    private val storageGuard = StorageFullGuard { action, error ->
        reportStorageFull(action, error)
    }

    /**
     * draftKeeper below needs draftBook, so this declaration must stay above it.
     */
    val draftBook = DraftBook(repository)
    val draftKeeper = DraftKeeper(draftBook, repository, onStorageFull = ::onStorageFull)

    /** The form being restored from a draft, if any. */
    var restoringForm by mutableStateOf<RestoredForm?>(null)
        private set
    var reopenedAfterClose by mutableStateOf(false)
        private set
    /** The parsed .ics file shown in the import preview. */
    var icsFileImport by mutableStateOf<IcsFileImportResult?>(null)
        private set
    /** The fragment of the invite link being shown. */
    var receivedInvite by mutableStateOf<String?>(null)
        private set
    /**
     * Atomic, so its value can be checked and set from any thread without a lock.
     */
    private val icsImportRunning = AtomicBoolean(false)
    var shiftDayEdit by mutableStateOf<ShiftDayEdit?>(null)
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
                repository.getAllRawEvents().filter {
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

    /** The attach-to-parent prompt awaiting a decision, or null. */
    var pendingAttachOffer by mutableStateOf<PendingAttachOffer?>(null)
        private set

    /** The pending debounced resync triggered by the OS calendar changing. */
    private var calendarObserverJob: Job? = null

    /**
     * React to the OS calendar changing: re-import it and reload, debounced by 500 ms so a
     * sync that touches many rows at once resyncs only once, instead of per row.
     */
    private fun onOsCalendarChanged() {
        // Cancelling restarts the 500 ms window: changes at 0 ms and 300 ms give one resync at
        // about 800 ms.
        calendarObserverJob?.cancel()
        calendarObserverJob = scope.launch {
            delay(500L)
            repository.importOsCalendar()
            refreshEvents()
        }
    }

    /** Start watching the OS calendar for outside changes, if OS-calendar sync is enabled. */
    fun startOsCalendarObserver() {
        // The enabled flag is checked only at start; turning sync off later needs
        // stopOsCalendarObserver.
        if (!osCalendarSyncEnabled) return
        repository.startOsCalendarObserver { onOsCalendarChanged() }
    }

    /**
     * Stop watching the OS calendar. Cancelling also drops any resync still waiting in the
     * debounce window.
     */
    fun stopOsCalendarObserver() {
        calendarObserverJob?.cancel()
        repository.stopOsCalendarObserver()
    }

    /**
     * Pull in whatever changed in the OS calendar. No-op when sync isn't enabled. Goes through
     * the same debounced path as the observer, so an observer that catches the change right
     * after doesn't trigger a second resync.
     */
    fun resyncOsCalendarIfEnabled() {
        if (osCalendarSyncEnabled) onOsCalendarChanged()
    }

    /** Re-reads the date; a selection that was on the old today follows it to the new one. */
    fun refreshToday() {
        refreshClock()
        val date = currentDate()
        if (date == today) return
        // Compared before today is overwritten, since afterwards the old date is gone.
        val selectionWasToday = selectedDate == today
        today = date
        if (selectionWasToday) updateToDate(date)
    }

    fun refreshClock() {
        currentTime = currentDateTime()
    }

    /** Time left until the next minute starts, plus one second of slack. */
    fun timeUntilNextMinute(): Duration {
        val intoMinute = currentDateTime().let {
            it.second.toDuration(DurationUnit.SECONDS) + it.nanosecond.toDuration(DurationUnit.NANOSECONDS)
        }
        // At 12:00:45.5 this is 60 s - 45.5 s + 1 s = 15.5 s.
        return 60.toDuration(DurationUnit.SECONDS) - intoMinute + 1.toDuration(DurationUnit.SECONDS)
    }

    /** Time left until the next local midnight (never negative), plus one second of slack. */
    fun timeUntilTomorrow(): Duration {
        val zone = TimeZone.currentSystemDefault()
        // Based on the stored today, so if the date rolled over before refreshToday ran, this
        // midnight is already past.
        val midnight = today.plus(DatePeriod(days = 1)).atStartOfDayIn(zone)
        // A past midnight clamps to zero, giving 1 s, so a waiting caller soon refreshes.
        return (midnight - clock.now()).coerceAtLeast(Duration.ZERO) + 1.toDuration(DurationUnit.SECONDS)
    }

    private fun currentDate(): LocalDate = currentDateTime().date

    private fun currentDateTime(): LocalDateTime =
        clock.now().toLocalDateTime(TimeZone.currentSystemDefault())

    /** The tab on screen; overlay tabs don't replace the tab to return to. */
    var currentTab: Tab
        get() = shownTab
        set(tab) {
            // Leaving Default Alerts by any route drops the stored opener, so closeDefaultAlerts
            // never returns to a stale one.
            if (shownTab == Tab.DefaultAlerts && tab != Tab.DefaultAlerts) {
                defaultAlertsOpener = null
            }
            // Overlay tabs keep the previous returnTab, so closing an overlay returns to the
            // screen under it.
            if (!OverlayTabs.contains(tab)) {
                returnTab = tab
            }
            if (tab == Tab.NewEvent && shownTab != Tab.NewEvent) formOpener = shownTab
            shownTab = tab
        }

    /** Whether the current screen belongs to the More section, directly or under an overlay. */
    val showsMore: Boolean
        get() = currentTab.isUnderMore || OverlayTabs.contains(currentTab) && returnTab.isUnderMore

    /** The tab that opened Default Alerts and the tab to return to when it closes. */
    private var defaultAlertsOpener: Pair<Tab, Tab>? = null

    fun openDefaultAlerts(from: Tab = shownTab) {
        // Captured before switching tabs, because the setter may overwrite returnTab.
        val opener = from to returnTab
        currentTab = Tab.DefaultAlerts
        defaultAlertsOpener = opener
    }

    /** Return to the opener of Default Alerts, or to More when it can't be shown any more. */
    fun closeDefaultAlerts() {
        // Falls back to More when no opener was stored or its tab can't be shown again, e.g. an
        // event detail whose selection has since been cleared.
        val (from, closesTo) = defaultAlertsOpener
            ?.takeIf { (from, _) -> canReturnTo(from) }
            ?: (Tab.More to Tab.More)
        // The setter may set returnTab to from when from isn't an overlay, so the stored returnTab
        // is written after it.
        currentTab = from
        returnTab = closesTo
    }

    private fun canReturnTo(tab: Tab): Boolean = when (tab) {
        Tab.EventDetail -> selectedEventDetail != null
        Tab.InnerEventDetail -> selectedInnerEventDetail != null
        Tab.DefaultAlerts -> false
        else -> true
    }

    fun finishDefaultAlertsIntro() {
        repository.defaultAlertsIntroduced = true
        showDefaultAlertsIntro = false
    }

    /** Turns OS-calendar sync on, then requests calendar permission. */
    fun enableOsCalendarSync(
        requestPermission: (((Boolean) -> Unit) -> Unit) = { grant ->
            // Default: grant immediately.
            grant(true)
        },
    ) {
        // Sync is switched on before the permission request, so it already reads as on while the
        // prompt is showing. With the default requester the grant arrives at once and sync simply
        // stays on.
        osCalendarSyncEnabled = true
        // Every path here writes the in-memory flag and the repository setting together, keeping
        // the two in step. Any new path should do the same.
        repository.osSyncEnabled = true
        // The callback may run later. Only a denial undoes the change, and if the callback never
        // runs, sync stays on.
        requestPermission(::enableOsCalendarSyncResult)
    }

    /** The user declined the OS-calendar sync prompt; keeps sync off. */
    fun declineOsCalendarSync() {
        osCalendarSyncEnabled = false
        repository.osSyncEnabled = false
    }

    /** Turn OS-calendar sync off, keeping or removing the imported events. */
    fun disableOsCalendarSync(keepEvents: Boolean) {
        // The flag and the setting flip off synchronously, before the observer stops and before
        // any cleanup runs. The UI sees sync off at once, even though the events are handled
        // afterwards.
        osCalendarSyncEnabled = false
        repository.osSyncEnabled = false
        stopOsCalendarObserver()

        // The cleanup runs in scope after this function returns, so imported events may still be
        // present for a while. keepEvents is passed through unchanged.
        scope.launch { applyOsCalendarRemoval(keepEvents) }
    }

    /** Resolve a copy conflict with the chosen side, then move on to the next change while reviewing. */
    fun resolveConflict(conflict: CopyConflict, choice: ConflictChoice) {
        scope.launch {
            repository.resolveConflict(conflict, choice)
            // Keeping our version: sync the copy's account so the change gets pushed.
            if (choice == ConflictChoice.KeepOurs) {
                externalDeletes.accountOf(conflict.copy)?.let { calendarAccounts.syncEvents(it.id) }
            }
            // Refreshed before moving on so openNextChange sees the conflicts as they are after
            // resolving.
            refreshEvents()
            refreshConflicts()
            if (reviewTotal > 0) openNextChange(after = conflict.eventId)
        }
    }

    // --- review mode ---

    /**
     * Begin reviewing conflicts as a fixed sequence. Captures the total now so a resolved conflict
     * still counts toward it — "3 of 16" stays 16 rather than shrinking.
     */
    fun startReviewingChanges() {
        refreshConflicts()
        // Refreshed first so the total counts current conflicts.
        reviewTotal = copyConflicts.size
    }

    fun stopReviewingChanges() {
        reviewTotal = 0
    }

    /**
     * "3 of 16" for [eventId], or null when it's a single change with nothing to count off — show
     * nothing rather than "1 of 1".
     */
    fun reviewPosition(eventId: String): String? {
        val total = reviewTotal
        // Also null once this event is no longer a conflict.
        if (total < 2 || !copyConflicts.containsKey(eventId)) return null
        // Resolved count plus one: with total 16 and 13 left, this shows "4 of 16". Clamped at 0
        // for when more conflicts exist than at the start.
        return "${(total - copyConflicts.size).coerceAtLeast(0) + 1} of $total"
    }

    /** Open the next remaining change, or end review once there is none. */
    private fun openNextChange(after: String) {
        // The resolved id is skipped in case the refresh still lists it, so review never reopens
        // the same change.
        val next = copyConflicts.keys.firstOrNull { it != after }
        // Review also ends when the next change can't be opened.
        if (next == null || !openEventById(next)) stopReviewingChanges()
    }

    // --- copying an event to external calendars ---

    /**
     * Store the chosen export calendars for an event, remove stale pushed copies and sync the
     * chosen accounts.
     */
    fun applyExternalCalendars(eventId: String, chosen: Map<String, String>) {
        // Captured before the new choices are stored.
        val old = repository.getCopies(eventId).filter { it.pushed }
        repository.setExportChoices(eventId, chosen)
        // Pushed copies whose account is still chosen but whose calendar no longer matches the choice.
        val syncedBack = old.filter { copy ->
            val account = externalDeletes.accountOf(copy) ?: return@filter false
            // Only accounts still chosen count; a copy matches when its sourceId equals the
            // account prefix plus the chosen calendar id.
            account.id in chosen &&
                chosen[account.id]?.let { ExternalEventSync.sourcePrefixFor(account) + it } != copy.sourceId
        }
        externalDeletes.deleteElsewhere(eventId, syncedBack, null)
        // Only chosen accounts are synced here.
        calendarAccounts.accounts.filter { it.id in chosen }.forEach {
            calendarAccounts.syncEvents(it.id)
        }
    }

    /** The window on screen. Assigning a new window puts it on screen. */
    private var loadedEvents: Map<LocalDate, List<EventInstance>>
        get() = loadedEventsValue
        set(value) {
            // Counted only through this setter; putOnScreen alone does not count.
            windowChangesInPlace.incrementAndGet()
            putOnScreen(value)
        }

    /** Put a window on screen and bump [eventsRevision]. */
    private fun putOnScreen(window: Map<LocalDate, List<EventInstance>>) {
        loadedEventsValue = window
        eventsRevision++
    }

    /** Marks an invite the organiser has since cancelled or un-invited you from, from live calendar state. */
    private fun refreshCrossedOutInvites() {
        scope.launch(Dispatchers.Default) {
            val gone = setOf("cancelled", "uninvited")
            // If the links can't be read, this is treated as no invites, so both sets below end up
            // empty.
            val received = runCatching { receivedEventLinks() }.getOrDefault(emptyList())
                .filter { it.calendarEventId != null }
            // If two links share a source id, the later link's rid is kept.
            val receivedByCalendar = received.associate { InviteCalendar.sourceId(it.rid) to it.rid }
            val crossed = received.filter { it.event.change?.field in gone }
                .map { InviteCalendar.sourceId(it.rid) }.toHashSet()
            // The repository is read only when some received invite sits on a calendar.
            val inPlace = if (receivedByCalendar.isEmpty()) emptyMap() else repository.getAllCopies()
            // On a duplicate event id, the in-place match found through the copy's sources wins
            // over the link's own copyEventIds, because the right-hand map of the plus overrides
            // the left.
            val copies = received
                .flatMap { link -> link.copyEventIds.map { it to link.rid } }.toMap() +
                inPlace.mapNotNull { (eventId, sources) ->
                    sources.firstNotNullOfOrNull { receivedByCalendar[it.sourceId] }?.let { eventId to it }
                }.toMap()
            // Copies of invites the organiser has cancelled — by status, or struck out
            // while still on the calendar.
            val struckCopyIds = received.filter { InviteCalendar.sourceId(it.rid) in crossed }
                .flatMap { it.copyEventIds }.toHashSet() +
                received.flatMap { it.struckEventIds } +
                inPlace.filterValues { sources ->
                    sources.any { it.remoteId.startsWith(InviteCalendar.struckUid(receivedByCalendar[it.sourceId] ?: return@any false)) }
                }.keys
            val struckLocally = inPlace.filterValues { sources ->
                sources.any { it.sourceId in crossed }
            }
            val next = struckCopyIds + struckLocally.keys
            // Each value is assigned only when it differs, so an unchanged result leaves the
            // current value in place.
            if (next != crossedOutInvites) crossedOutInvites = next
            if (copies != inviteCopies) inviteCopies = copies
        }
    }

    /** The received invite this series is a copy of, if it is one. */
    fun inviteOnCalendar(series: EventSeries): ReceivedEvent? {
        val rid = inviteCopies[series.id] ?: return null
        // A failed read of the links gives null, the same as when no copy is found.
        return runCatching { receivedEventLinks() }.getOrDefault(emptyList()).firstOrNull { it.rid == rid }
    }

    /** True — and logged — when [action] on this series would change an invite's copy.
     *  The one exception is an edit that leaves the source fields as they were. */
    private fun refusesInviteCopy(series: EventSeries?, action: String, edited: EventSeries? = null): Boolean {
        if (series == null || series.id !in inviteCopies) return false
        // An edit that keeps the source fields as they were is let through even on a copy.
        if (edited != null && SourceFields.of(edited) == SourceFields.of(series)) return false
        Logger.warning(LogTags.CALENDAR_STATE, "Refused to $action '${series.title}': it is an invite's copy, so only its organiser changes it", eventId = series.id)
        return true
    }

    /** Every member's events on a date that match the tag filter — regardless of the
     *  selected member/everyone. */
    fun everyoneOn(date: LocalDate): List<EventInstance> = (loadedEvents[date] ?: emptyList()).filter { matchesTagFilter(it) }

    private fun belongsToSelectedMember(instance: EventInstance): Boolean {
        // With no member selected, rows that have no owner or are on your calendar count as yours.
        val memberId = selectedOwnerId ?: return instance.owner == null || isOnYourCalendar(instance)
        return instance.owner?.memberId == memberId
    }

    /**
     * What [day] shows for the member you're looking at.
     *
     * The member's own rows are shown as themselves. In the everyone's-calendar view a
     * busy entry that overlaps one of your rows is shown as a busy clash; other busy
     * entries are left out.
     */
    private fun shownOn(day: List<EventInstance>): List<EventInstance> {
        // Busy rows are left out here, so a busy row is never counted as clashing with another
        // busy row.
        val yours = day.filter { !isBusyRow(it) && belongsToSelectedMember(it) }
        return day.mapNotNull { instance ->
            when {
                isBusyRow(instance) -> if (selectedOwnerId == null && yours.any { Clashes.overlap(instance.event, it.event) }) {
                    asBusyClash(instance)        // it clashes with one of your rows
                } else {
                    null                      // no clash to show, so the busy row is left out
                }
                belongsToSelectedMember(instance) -> asShown(instance)
                else -> null
            }
        }
    }

    /** Filters each day of the feed separately, keeping the feed grouped by occurrence date. */
    private fun shownInFeed(feed: List<EventInstance>): List<EventInstance> =
        feed.groupBy { it.occurrenceDate }.values.flatMap(::shownOn)

    /** A partner's event that they publish only as busy time. */
    private fun isBusyRow(instance: EventInstance): Boolean =
        instance.event.ownerId != null && instance.event.publishAsBusy

    /** Shows the event as "<owner> Is Busy" in the busy colour; unchanged when the owner has no name. */
    private fun asBusyClash(instance: EventInstance): EventInstance {
        // An instance gets its owner from stampOwner; without one it keeps its own title and
        // colour.
        val name = instance.owner?.displayName ?: return instance
        return instance.copy(
            event = instance.event.copy(title = "$name Is Busy", eventColour = BusyColour)
        )
    }

    private fun isOnYourCalendar(instance: EventInstance): Boolean =
        OnYourCalendar.includes(instance.event, selfMemberId, eventResponses)

    /**
     * With no owner selected, a partner's event that is on your calendar carries your own
     * tags, leaving out the partners' ones.
     */
    private fun asShown(instance: EventInstance): EventInstance {
        if (selectedOwnerId == null && isOnYourCalendar(instance)) {
            return OnYourCalendar.withYourTags(
                instance,
                tags.filter { it.id !in knownPartnerTagIds }
            )
        }
        return instance
    }

    /** People whose calendars are shared with you, without yourself. */
    val shareableMembers: List<SharingMember>
        get() = sharingMembers.filterNot { it.isSelf }

    /** Send an event to a member again. */
    fun resendEventTo(eventId: String, memberId: String) {
        repository.resendEventTo(eventId, memberId)
        // Signalled after the resend is stored, so anything watching partner events reloads with
        // it.
        PartnerEventsWatch.changed()
    }

    /**
     * Whose calendar an event sits on — null for one of your own or when the owner is not
     * among the sharing members.
     */
    fun ownerOf(series: EventSeries): EventOwner? {
        val ownerId = series.ownerId ?: return null
        val member = sharingMembers.firstOrNull { it.memberId == ownerId } ?: return null
        // The name comes from the current sharing member, not from anything stored on the series.
        return EventOwner(member.memberId, member.displayName)
    }

    /**
     * An event from a partner's calendar is read-only on yours. Logs a warning and
     * returns true when the action is refused for that reason.
     */
    private fun refusesPartnerEvent(series: EventSeries?, action: String): Boolean {
        // Your own events have no owner id and are never refused; a missing series is not refused
        // either.
        if (series == null || series.ownerId == null) return false
        Logger.warning(
            LogTags.CALENDAR_STATE,
            "Refused to $action '${series.title}': it belongs to someone " +
                "you share a calendar with, so it is read-only here",
            eventId = series.id
        )
        return true
    }

    /** Whether the owner of the event lets you edit it. */
    fun ownerLetsYouEdit(event: EventSeries): Boolean =
        OnYourCalendar.letsYouEdit(event, selfMemberId)

    /** Where a partner's event stands on your calendar. */
    fun onYourCalendarStatus(event: EventSeries): OnYourCalendarStatus =
        OnYourCalendar.status(event, selfMemberId, eventResponses)

    /**
     * Answer a partner's event: hide it, show it again, decline it, or take the
     * decline back.
     */
    fun answerPartnerEvent(event: EventSeries, answer: PartnerAnswer) {
        // The repository calls receive the id OnYourCalendar.answeredId gives, not necessarily
        // event.id.
        val eventId = OnYourCalendar.answeredId(event)
        when (answer) {
            PartnerAnswer.Hide -> repository.hideEvent(eventId)
            PartnerAnswer.ShowAgain -> repository.unhideEvent(eventId)
            PartnerAnswer.Decline -> repository.declineEvent(eventId)
            PartnerAnswer.AddBack -> repository.withdrawDecline(eventId)
        }
        // Watchers are told after the repository write, whichever of the four answers was given,
        // so a re-read sees it.
        PartnerEventsWatch.changed()
    }

    /** Ids of the members who declined this event. */
    fun declinedBy(eventId: String): Set<String> =
        eventResponses
            .filter { it.key.first == eventId && it.value == EventResponse.DECLINED }
            .keys.mapTo(mutableSetOf()) { it.second }

    /** Checks the event against the member's calendar for clashes, off the main thread. */
    suspend fun checkClash(event: EventSeries, member: SharingMember): String? =
        withContext(Dispatchers.Default) {
            Clashes.check(repository, event, member.memberId, member.displayName)
        }

    /**
     * Partner tag ids as they stood at the last tag read; null before any read has happened.
     */
    private var tagsReadWithPartnerTags: Set<String>? = null

    /** Re-reads your tags when the partner tag ids differ from those of the last read. */
    private fun refreshTagsIfPartnersChanged() {
        val theirs = repository.partnerTagIds()
        // Set equality compares contents, so a fresh set with the same partner tag ids, in any
        // order, skips the re-read.
        if (theirs == tagsReadWithPartnerTags) return

        // The ids are recorded before the tags are read, pairing this read with the partner ids
        // that prompted it.
        tagsReadWithPartnerTags = theirs
        tags = repository.yourTags()
    }

    /**
     * Attach each shared event's owner from the sharing members. Your own events and
     * events whose owner is unknown pass through.
     */
    private fun stampOwners(
        window: Map<LocalDate, List<EventInstance>>
    ): Map<LocalDate, List<EventInstance>> {
        // Yourself is left out, so an event whose owner id is your own member id keeps a null
        // owner.
        val members = sharingMembers.filterNot { it.isSelf }.associateBy { it.memberId }
        // With no partners there is nothing to attach, and the window is returned without being
        // copied.
        if (members.isEmpty()) return window
        return window.mapValues { (_, dayEvents) ->
            dayEvents.map { stampOwner(it, members) }
        }
    }

    private fun stampOwner(
        instance: EventInstance,
        members: Map<String, SharingMember>
    ): EventInstance {
        // An instance that already has an owner is kept as it is, so stamping the same window
        // twice changes nothing.
        if (instance.owner != null) return instance
        val ownerId = instance.event.ownerId ?: return instance
        val member = members[ownerId] ?: return instance
        // The series' publishAsBusy flag is carried onto the instance along with the owner.
        return instance.copy(
            owner = EventOwner(member.memberId, member.displayName),
            publishAsBusy = instance.event.publishAsBusy
        )
    }

    /** Events of the current month, attributed. */
    private suspend fun loadWindow(): Map<LocalDate, List<EventInstance>> {
        return attributed(repository.getEvents(currentMonth))
    }

    /** A whole year, 1 January to 31 December. */
    suspend fun loadYear(year: Int): Map<LocalDate, List<EventInstance>> =
        loadRange(LocalDate(year, 1, 1), LocalDate(year, 12, 31))

    /** Loads the events between [from] and [to], attributes them to their owners and keeps only
     *  the days that still have shown events. */
    suspend fun loadRange(from: LocalDate, to: LocalDate): Map<LocalDate, List<EventInstance>> =
        attributed(repository.getEvents(from, to))
            .mapValues { (_, dayEvents) -> shownOn(dayEvents) }
            .filterValues { it.isNotEmpty() }

    /** Refreshes the sharing members, own member id and responses, records the partner tag ids
     *  seen in [window] and stamps each event with its owner. */
    private suspend fun attributed(
        window: Map<LocalDate, List<EventInstance>>
    ): Map<LocalDate, List<EventInstance>> {
        sharingMembers = repository.getSharingMembers()
        selfMemberId = repository.selfMemberId()
        eventResponses = repository.eventResponses()
        // Only events with an owner id are counted, preloaded tag ids are dropped, and the set
        // keeps first-seen order with no duplicates.
        val partnerTags = window.values.flatten()
            .filter { it.event.ownerId != null }
            .flatMapTo(LinkedHashSet()) { instance -> instance.event.tags.map { it.id } }
            .filterNotTo(LinkedHashSet(), OnYourCalendar::isPreloaded)
        // Reassigns only when an unseen id appears, so ids are added and never removed here.
        knownPartnerTagIdsLock.withLock {
            if (!knownPartnerTagIds.containsAll(partnerTags)) {
                knownPartnerTagIds = knownPartnerTagIds + partnerTags
            }
        }
        refreshTagsIfPartnersChanged()
        return stampOwners(window)
    }

    /** Tags on partners' shown events that are not among your own tags, one per id. */
    private fun theirTagsYouLack(shown: List<EventInstance>): List<EventTag> {
        val yourIds = tags.mapTo(LinkedHashSet()) { it.id }
        // Only owned events count; the None tag and ids you already have are skipped, keeping the
        // first tag per id.
        return shown.filter { it.owner != null }
            .flatMap { it.event.tags }
            .filter { it.id != EventTag.none.id && it.id !in yourIds }
            .distinctBy { it.id }
    }

    fun selectOwner(ownerId: String?) {
        // Choosing the current owner again returns early, keeping the tag filter and skipping the
        // search refresh.
        if (ownerId == selectedOwnerId) return
        selectedOwnerId = ownerId
        tagFilter = TagFilterState.None
        eventsSearch.refresh()
    }

    fun isEventsFeedSettled(isUpcoming: Boolean): Boolean =
        if (isUpcoming) upcomingFeedSettled else pastFeedSettled

    // Reloads the user's time zone periods from the repository.
    private fun reloadUserTimeZonePeriods() {
        // The periods are assigned only once the coroutine runs, so they are not yet updated when
        // this function returns.
        scope.launch { userTimeZonePeriods = repository.getUserTimeZonePeriods() }
    }

    // Stores a new time zone period, reloads the periods and refreshes the events.
    fun scheduleZoneChange(period: UserTimeZonePeriod) {
        scope.launch {
            // These steps run in order inside one coroutine, so the refresh sees the periods as
            // they stand after the change.
            repository.addUserTimeZonePeriod(period)
            userTimeZonePeriods = repository.getUserTimeZonePeriods()
            refreshEvents()
        }
    }

    // Deletes a time zone period by id, reloads the periods and refreshes the events.
    fun removeZoneChange(id: String) {
        scope.launch {
            repository.deleteUserTimeZonePeriod(id)
            userTimeZonePeriods = repository.getUserTimeZonePeriods()
            refreshEvents()
        }
    }

    /**
     * Clamps the stored day to the month's length. A day of 31 in a 30-day month reads as the
     * 30th, so `LocalDate` never receives an invalid day.
     */
    val selectedDate: LocalDate
        get() = LocalDate(currentMonth.year, currentMonth.month, selectedDay.coerceIn(1, daysInMonth()))

    // Events on the selected date.
    val selectedEvents: List<EventInstance>
        get() = events[selectedDate] ?: emptyList()

    val upcomingEvents: List<EventInstance>
        get() = shownInFeed(eventsFeed(true))

    val pastEvents: List<EventInstance>
        get() = shownInFeed(eventsFeed(false))

    fun isCurrentMonth(): Boolean = currentMonth.year == today.year && currentMonth.month == today.monthNumber

    fun nextMonth() {
        currentMonth = currentMonth.next()
        // Resets the day to 1 so that month navigation always selects the first of the month.
        selectedDay = 1
        refreshEvents()
    }

    fun prevMonth() {
        currentMonth = currentMonth.previous()
        selectedDay = 1
        refreshEvents()
    }

    fun jumpTo(month: Month) {
        currentMonth = month
        selectedDay = 1
        refreshEvents()
    }

    /**
     * Week steps start from the current week's Monday, so they always land on a Monday rather than
     * keeping the weekday.
     */
    fun nextWeek() = updateToDate(mondayOfCurrentWeek() + DatePeriod(days = 7))
    fun prevWeek() = updateToDate(mondayOfCurrentWeek() - DatePeriod(days = 7))
    fun nextDay()  = updateToDate(selectedDate + DatePeriod(days = 1))
    fun prevDay()  = updateToDate(selectedDate - DatePeriod(days = 1))

    // The Monday on or before the selected date (ISO week grid).
    fun mondayOfCurrentWeek(): LocalDate {
        // ISO day numbers run from Monday = 1 to Sunday = 7, so the offset is 0 to 6. A Sunday
        // steps back 6 days.
        val offset = selectedDate.dayOfWeek.isoDayNumber - 1
        return selectedDate - DatePeriod(days = offset)
    }
    fun nextYear() = updateToDate(selectedDate + DatePeriod(years = 1))
    fun prevYear() = updateToDate(selectedDate - DatePeriod(years = 1))

    // Moves the view to today.
    fun goToToday() = updateToDate(today)

    // Moves the view to the given date.
    fun showDate(date: LocalDate) = updateToDate(date)

    /**
     * Every date jump ends in a refresh, which keeps `events` in step with the new month.
     */
    private fun updateToDate(date: LocalDate) {
        selectedDay   = date.dayOfMonth
        currentMonth  = Month(date.monthNumber, date.year)
        refreshEvents()
    }

    fun daysInMonth(): Int       = currentMonth.lastDay().dayOfMonth
    /**
     * Gives the number of blank cells before the 1st, from 0 when the month starts on Monday to 6
     * when it starts on Sunday.
     */
    fun firstDayOfMonth(): Int   = currentMonth.firstDay().dayOfWeek.isoDayNumber - 1

    fun buildWeeks(): List<List<Int?>> {
        val cells = mutableListOf<Int?>()
        repeat(firstDayOfMonth()) { cells.add(null) }
        (1..daysInMonth()).forEach { cells.add(it) }
        // Pads the last row with nulls so that `chunked(7)` yields only full weeks.
        while (cells.size % 7 != 0) cells.add(null)
        return cells.chunked(7)
    }

    // Date-keyed weeks for a month (defaults to the current month): leading/trailing
    // slots are the real previous/next-month dates.
    fun buildWeekDates(month: Month = currentMonth): List<List<LocalDate>> {
        val first = month.firstDay()
        val lead = first.dayOfWeek.isoDayNumber - 1
        val days = month.lastDay().dayOfMonth
        // Rounds the leading blanks plus the month's days up to whole weeks. For example, a month
        // starting on Saturday (lead 5) with 31 days gives (5 + 31 + 6) / 7 = 6 rows, so 42 cells.
        val cells = ((lead + days + 6) / 7) * 7
        // Steps back `lead` days from the 1st, so the grid always starts on a Monday and the
        // leading cells hold the previous month's real dates.
        val gridStart = first.toEpochDays() - lead
        return (0 until cells).map { LocalDate.fromEpochDays(gridStart + it) }.chunked(7)
    }

    fun eventsForDay(day: Int): List<EventInstance> {
        // The `LocalDate` constructor throws if `day` falls outside `currentMonth`, so callers
        // must pass 1 to `daysInMonth()`.
        val date = LocalDate(currentMonth.year, currentMonth.month, day)
        return events[date] ?: emptyList()
    }

    fun addEvent(
        id: String,
        title: String,
        time: LocalTime,
        tags: List<EventTag> = emptyList(),
        // The new event's start date.
        date: LocalDate = selectedDate,
        endDate: LocalDate? = null,
        spanEndDate: LocalDate? = null,
        dslRule: String = "",
        duration: String = "",
        alarmNotifications: TreeSet<EventAlert> = TreeSet(compareBy<EventAlert> { it.time?.toMinutes() ?: 0 }.thenBy { it.id }),
        eventColour : ColourLightDark,
        currentTheme: ThemeColourTransformer.Theme = ThemeColourTransformer.Theme.LIGHT,
        allDay: Boolean = false,
        occurrenceLimit: Int? = null,
        kind: CalendarItemKind = CalendarItemKind.Event,
        recurrenceAnchor: RecurrenceAnchor = RecurrenceAnchor.OnSchedule,
        doNotInterrupt: Boolean = false,
        visibility: ViewVisibility = ViewVisibility.ALL_VISIBLE,
        // The shared/on-calendar/editable rosters. Null leaves the audience inherited
        // and the rosters empty.
        people: PeopleChoices? = null,
        // The event's location: null = no location.
        location: Location? = null,
        links: List<EventLink> = emptyList(),
        phoneNumbers: List<PhoneNumber> = emptyList(),
        // Keys of the default alerts this event opts out of.
        disabledDefaultAlerts: Set<String> = emptySet(),
        startAnchorOverride: DateTimeAnchor? = null,
        endAnchorOverride: DateTimeAnchor? = null,
    ) {
        // With people chosen, the audience is those who can see the event, and the
        // on-calendar and editable rosters are limited to them.
        val audience =
            if (people != null) EventAudience.Members(people.canSee) else EventAudience.Inherit
        // Both rosters are intersected with `canSee`, so nobody can be on-calendar or an editor
        // without being in the audience.
        val onCalendar = people?.let { it.onCalendarOf intersect it.canSee } ?: emptySet()
        val editable = people?.let { it.editableBy intersect it.canSee } ?: emptySet()
        repository.addEvent(
            CreateEventRequest(
                id = id,
                title = title,
                time = time,
                tags = tags,
                date = date,
                endDate = endDate,
                spanEndDate = spanEndDate,
                dslRule = dslRule,
                duration = duration,
                alarmNotifications = alarmNotifications,
                currentTheme = currentTheme,
                eventColour = eventColour,
                allDay = allDay,
                occurrenceLimit = occurrenceLimit,
                location = location,
                kind = kind,
                recurrenceAnchor = recurrenceAnchor,
                doNotInterrupt = doNotInterrupt,
                visibility = visibility,
                audience = audience,
                onCalendarOf = onCalendar,
                editableBy = editable,
                recordAuthored = people != null,
                links = links,
                phoneNumbers = phoneNumbers,
                disabledDefaultAlerts = disabledDefaultAlerts,
                startAnchorOverride = startAnchorOverride,
                endAnchorOverride = endAnchorOverride,
            )
        )
        // `repository.addEvent` is called directly rather than in `scope`, so this refresh runs
        // after it has returned.
        refreshEvents()
    }

    fun toggleTagFilter(tagId: String) {
        // Choosing the shown single tag again clears the filter; any other state switches to that
        // one tag.
        tagFilter = when (val current = tagFilter) {
            is TagFilterState.None -> TagFilterState.SingleTag(tagId)
            is TagFilterState.SingleTag -> if (current.tagId == tagId) {
                TagFilterState.None
            } else {
                TagFilterState.SingleTag(tagId)
            }
            is TagFilterState.MultipleTags,
            is TagFilterState.ShowHidden -> TagFilterState.SingleTag(tagId)
        }
    }

    fun toggleTagChecked(tagId: String, allTagIds: Collection<String>) {
        tagFilter = tagFilter.withTagToggled(tagId, allTagIds)
    }

    fun toggleOnlyTag(tagId: String) {
        tagFilter = tagFilter.withOnlyTag(tagId)
    }

    fun showOnlyTag(tagId: String) {
        tagFilter = TagFilterState.SingleTag(tagId)
    }

    fun hideTag(tagId: String, allTagIds: Collection<String>) {
        tagFilter = tagFilter.withTagHidden(tagId, allTagIds)
    }

    fun toggleShowHidden() {
        tagFilter = if (tagFilter is TagFilterState.ShowHidden) TagFilterState.None else TagFilterState.ShowHidden
    }

    fun clearTagFilter() {
        tagFilter = TagFilterState.None
    }

    /**
     * Callers that pass nothing ask for at least 20 visible events.
     */
    fun ensureEventsFeedMinimum(isUpcoming: Boolean, minimumVisibleCount: Int = 20) {
        scope.launch {
            fillFeedToMinimum(isUpcoming, minimumVisibleCount)
        }
    }

    fun loadMoreEvents(isUpcoming: Boolean) {
        scope.launch {
            // Scans at most six feed windows per call, stopping at the first window that yields
            // events or when no windows remain.
            repeat(6) {
                if (scanNextEventsFeedWindow(isUpcoming) > 0) return@launch
                if (!hasMoreEventWindowsToScan(isUpcoming)) return@launch
            }
        }
    }

    /** Adds a tag and returns the tag created or matched. */
    fun addTag(name: String, colour: Colour, currentTheme: ThemeColourTransformer.Theme): EventTag {
        val tag = repository.addTag(name, colour, currentTheme)
        tags = repository.yourTags()
        return tag
    }

    /** Opens the editor for the tag with this id on the Tags tab. */
    fun openTagEditor(id: String) {
        tagToEdit = id
        // The pending tag id is set before the tab switch, so it is already in place when the Tags
        // tab shows.
        currentTab = Tab.Tags
    }

    fun upsertTag(tag: EventTag) {
        // When storing fails, the function returns early, so the tag list, events and alerts are
        // not refreshed.
        if (!stored("save the tag '${tag.name}'") { repository.updateTag(tag) }) return
        tags = repository.yourTags()
        refreshEvents()
        repository.rearmAlerts()
    }

    fun deleteTag(id: String) {
        if (!stored("delete a tag") { repository.deleteTag(id) }) return
        tags = repository.yourTags()
        refreshEvents()
        repository.rearmAlerts()
    }

    /** Whether the tag has any future events. */
    fun tagHasFutureEvents(tagId: String): Boolean =
        repository.tagHasFutureEvents(tagId)

    fun tagEventCounts(tagId: String): TagEventCounts =
        TagDeletion.counts(repository.getAllRawEvents(), tagId)

    /** Deletes the tag along with the events the choice selects. */
    fun deleteTag(id: String, choice: TagEventChoice) {
        for (event in TagDeletion.eventsToDelete(repository.getAllRawEvents(), id, choice)) {
            // A single-instance variant is also removed as an occurrence of its parent series.
            val storedUnderParent = event.parentId?.takeIf {
                event.relation == EventRelation.SingleInstanceVariant
            }
            // A single-instance variant is removed as an occurrence of its parent first, then as
            // an event itself.
            if (storedUnderParent != null) deleteOccurrence(event.startDate, storedUnderParent)
            deleteEvent(event.startDate, event.id)
        }
        // The tag goes only after its selected events, so none of them is left pointing at a
        // missing tag.
        deleteTag(id)
    }

    /** Switches region and saves that region's default data sources. */
    fun changeRegion(region: String) {
        repository.selectedRegion = region
        selectedRegion = region
        // Each default source is saved separately, so each one launches its own sync.
        regionConfigFor(region).defaultDataSources.forEach { saveDataSource(it) }
    }

    /** Unlocks the alpha features if the code is an access code. */
    fun unlockAlpha(code: String): Boolean {
        if (!AlphaPin.isAccessCode(code)) {
            return false
        }
        repository.alphaUnlocked = true
        alphaUnlocked = true
        return true
    }

    fun lockAlpha() {
        repository.alphaUnlocked = false
        alphaUnlocked = false
    }

    fun toggleHelpButtons() {
        helpButtonsShown = !helpButtonsShown
        repository.helpButtonsShown = helpButtonsShown
    }

    /**
     * Width changes stay in memory until this writes them to the repository.
     */
    fun saveWeekHourWidth() {
        repository.weekHourWidth = weekHourWidth
    }

    fun saveDataSource(source: FeedDataSource) {
        repository.saveDataSource(source)
        dataSources = repository.dataSources
        ensureTagForDataSource(source)
        // The source and its tag are stored at once; the feed sync and the event refresh run later
        // in the scope.
        scope.launch {
            repository.syncFeedDataSource(source)
            refreshEvents()
        }
    }

    /** Ensures a data source has a matching tag carrying its colours. */
    private fun ensureTagForDataSource(source: FeedDataSource) {
        val name = source.tagName.trim()
        // If either colour hex does not parse, no tag is created or updated for this source.
        val light = Colour.fromHex(source.lightColourHex) ?: return
        val dark = Colour.fromHex(source.darkColourHex) ?: return
        // Match an existing tag by name, ignoring case.
        val tag = tags.firstOrNull { it.name.equals(name, ignoreCase = true) }
        // Reuse the existing tag's id and defaults when one matches.
        val tagId = tag?.id ?: Uuid.generate()
        // A matched tag is overwritten with the source's trimmed name and colours, keeping its id
        // and defaults.
        upsertTag(
            EventTag(
                tagId,
                name,
                light,
                dark,
                ColourLightDark(light, dark),
                tag?.defaults ?: TagDefaults(),
            )
        )
    }

    fun deleteDataSource(id: String) {
        repository.deleteDataSource(id)
        dataSources = repository.dataSources
        refreshEvents()
    }

    fun syncAllFeedDataSources() {
        scope.launch {
            // Sources sync one after another, and events refresh once after the last.
            dataSources.forEach { source ->
                repository.syncFeedDataSource(source)
            }
            refreshEvents()
        }
    }

    fun deleteEvent(date: LocalDate, id: String) {
        // Events not found among the raw events are removed straight from the repository.
        val series = findRawEvent(id)
        // Events missing from the raw events are removed straight from the repository and
        // refreshed here.
        if (series == null) {
            repository.deleteEvent(date, id)
            refreshEvents()
            return
        }
        if (refusesPartnerEvent(series, "delete")) return
        if (!stored("delete '${series.title}'") { editor.deleteWholeSeries(series) }) return
        // The callback runs only after the whole series was deleted without a refusal or a storing
        // failure.
        afterEventDeleted?.invoke(id)
    }

    fun deleteEventKeepingVariants(date: LocalDate, id: String) {
        val target = findRawEvent(id) ?: return
        if (refusesPartnerEvent(target, "delete")) return
        stored("delete '${target.title}'") { editor.deleteSeriesKeepingVariants(target) }
    }

    fun deleteOccurrence(date: LocalDate, id: String) = deleteOccurrence(OccurrenceKey(id, date))

    fun deleteOccurrence(occurrence: OccurrenceKey) {
        val target = findRawEvent(occurrence.eventId) ?: return
        if (refusesPartnerEvent(target, "remove a day from")) return
        // Alerts and the update callback run only if the store succeeded. The event is re-read so
        // the callback gets the stored copy. If the event no longer exists, the callback is
        // skipped.
        if (!stored("remove a day from '${target.title}'") { editor.deleteOccurrence(target, occurrence.at) }) return
        repository.rearmAlerts()
        findRawEvent(occurrence.eventId)?.let { afterEventUpdated?.invoke(it) }
    }

    fun setOccurrenceCompleted(eventId: String, occurrence: LocalDate, completed: Boolean) =
        setOccurrenceCompleted(OccurrenceKey(eventId, occurrence), completed)

    fun setOccurrenceCompleted(occurrence: OccurrenceKey, completed: Boolean) {
        if (refusesPartnerEvent(findRawEvent(occurrence.eventId), "mark done")) return
        // The completion flag is written before the refresh inside the same coroutine, so the
        // refresh sees it.
        scope.launch { repository.setOccurrenceCompleted(occurrence, completed); refreshEvents() }
    }

    fun isReminderCompleted(eventId: String, occurrence: LocalDate): Boolean =
        isReminderCompleted(OccurrenceKey(eventId, occurrence))

    fun isReminderCompleted(occurrence: OccurrenceKey): Boolean {
        // Days outside the loaded range report not completed.
        val day = loadedEvents[occurrence.date] ?: return false
        return day.firstOrNull { it.key == occurrence }?.isCompleted ?: false
    }

    fun openEventDetail(event: EventSeries, occurrence: LocalDate, tick: LocalTime? = null) {
        val group = groupBaseOf(event)
        when {
            // A shift that belongs to a group opens the group with that shift preselected. A group
            // base is re-read, falling back to the passed copy.
            group != null -> openEventGroup(group, pickShiftId = event.id)
            event.isGroupBase -> openEventGroup(findRawEvent(event.id) ?: event)
            else -> openShiftItself(event, occurrence, tick)
        }
    }

    fun openEventDetail(instance: EventInstance) =
        openEventDetail(instance.event, instance.occurrenceDate, instance.tick)

    fun openShiftItself(event: EventSeries, occurrence: LocalDate, tick: LocalTime? = null) {
        // For date spans, the start of the span covering the day is opened. If no span covers it,
        // the day itself is used.
        val opened = if (event.kind.isDateSpan) occurrenceCovering(event, occurrence) ?: occurrence else occurrence
        selectedOccurrence = OpenOccurrence(event, RuleOutput(opened, tick))
        currentTab = Tab.EventDetail
    }

    fun openEventDetailNear(event: EventSeries, near: LocalDate) {
        occurrenceNear(event, near).let { openEventDetail(event, it.date, it.time) }
    }

    fun openEventById(eventId: String, occurrence: LocalDate? = null): Boolean =
        openEventById(eventId, occurrence?.let { RuleOutput(it) })

    fun openEventById(eventId: String, at: RuleOutput?): Boolean {
        val event = findRawEvent(eventId) ?: return false
        val existing = at?.date ?: occurrenceToOpen(event)
        openEventDetail(event, existing, at?.time)
        return true
    }

    /**
     * Fallback order: the occurrence covering today, then the first occurrence within the next
     * year, then the latest one since the start. If none of these exist, the start date itself is
     * used.
     */
    private fun occurrenceToOpen(event: EventSeries): LocalDate {
        val current = occurrenceCovering(event, today)
        if (current != null) return current

        val future = event.datesBetween(today, today.plus(1, DateTimeUnit.YEAR)).firstOrNull()
        if (future != null) return future

        val latestPast = event.datesBetween(event.startDate, today).lastOrNull()
        return latestPast ?: event.startDate
    }

    // For date spans, picks the latest start whose span still reaches the given day.
    private fun occurrenceCovering(event: EventSeries, day: LocalDate): LocalDate? {
        // A non-span event covers the day only if it actually occurs on it, so the day is returned
        // only when the one-day window contains it.
        if (!event.kind.isDateSpan) return day.takeIf { day in event.datesBetween(day, day) }

        // The window length comes from the first occurrence's span. For a first span of the 10th
        // to the 12th it is 2, so for day 12 the starts checked are the 10th to the 12th. The
        // latest one whose own end still reaches the day wins.
        val lengthDays = event.startDate.daysUntil(event.spanEndDateFor(event.startDate))
        return event.datesBetween(day.minus(lengthDays, DateTimeUnit.DAY), day)
            .lastOrNull { event.spanEndDateFor(it) >= day }
    }

    fun openShiftItselfNear(event: EventSeries, near: LocalDate) {
        occurrenceNear(event, near).let { openShiftItself(event, it.date, it.time) }
    }

    private fun occurrenceNear(event: EventSeries, near: LocalDate): RuleOutput {
        val days = loadedEvents.entries
            .filter { entry -> entry.value.any { it.id == event.id } }
            .map { it.key }
        val day = nearestOccurrence(days, near, event.startDate)
        return RuleOutput(day, loadedEvents[day]?.firstOrNull { it.id == event.id }?.tick)
    }

    fun openEventGroup(group: EventSeries, pickShiftId: String? = null) {
        selectedEventGroup = group
        pickedShiftId = pickShiftId
        currentTab = Tab.EventGroupDetail
    }

    internal fun reloadOpenEventGroup() {
        val id = selectedEventGroup?.id ?: return
        val fresh = findRawEvent(id) ?: return
        if (selectedEventGroup?.id == id) selectedEventGroup = fresh
    }

    fun openEventGroupById(groupId: String) {
        findRawEvent(groupId)?.let { openEventGroup(it) }
    }

    private fun rereadOpenEventGroup() {
        val id = selectedEventGroup?.id ?: return
        // A copy, so the page sees a new group even when the stored one was changed in place.
        findRawEvent(id)?.let { selectedEventGroup = it.copy() }
    }

    var rotaCodes: Map<String, String>
        get() = rotaCodesState.value
        private set(value) { rotaCodesState.value = value }

    fun setRotaCode(eventId: String, code: String) {
        // The code is stored normalised, and the map is re-read so the state matches what was
        // stored.
        repository.setRotaCode(eventId, RotaCodes.normalise(code))
        rotaCodes = repository.rotaCodes()
    }

    var rotaEntersByDay: Boolean
        get() = rotaEntersByDayState.value
        private set(value) { rotaEntersByDayState.value = value }

    fun rememberRotaEntryMode(byDay: Boolean) {
        rotaEntersByDay = byDay
        repository.rotaEntersByDay = byDay
    }

    fun toggleShiftOnDate(shift: EventSeries, date: LocalDate) {
        val toggled = toggledRotaRule(shift, date, shiftOccurrences(shift))
        // The toggled rule is clamped back to the shift's existing start, end and occurrence
        // limit.
        val bounded = boundRule(toggled, shift.startDate, shift.endDate, shift.occurrenceLimit)
        val updated = shift.copy(
            dslRule = bounded.dslRule,
            startDate = bounded.startDate,
            endDate = bounded.endDate,
            occurrenceLimit = bounded.occurrenceLimit,
        )
        // The update is keyed by the old start date, because bounding the toggled rule may move
        // startDate.
        repository.updateEvent(shift.startDate, shift.id, updated)
        // Alerts are re-armed and the open group is re-read before the refresh, so the group
        // detail shows the new rule.
        repository.rearmAlerts()
        rereadOpenEventGroup()
        refreshEvents()
    }

    // Rota detail view state
    private var rotaSnapshot: Map<String, RotaSnapshot>? = null

    /**
     * Applies the given per-shift DSL rules (shift event id -> rule text) by editing the rule in
     * place on each shift event of the open event group.
     */
    fun applyShiftRules(rules: Map<String, String>) {
        val group = selectedEventGroup ?: return
        shiftsOf(group).filter { it.id in rules }.forEach { shift ->
            val newRule = rules.getValue(shift.id)
            // The painted start only moves earlier than the shift's start, never later.
            val paintedStart = splitRule(newRule).additions.minOrNull()
                ?.takeIf { it < shift.startDate }
                ?: shift.startDate
            // Example: additions of the 3rd and 10th on a shift starting the 5th give a start of
            // the 3rd; with no additions, or none before the 5th, the start stays the 5th.
            val updated = shift.copy(dslRule = newRule, startDate = paintedStart)
            // Looked up by the shift's current start date, because updated may carry an earlier
            // painted start.
            repository.updateEvent(shift.startDate, shift.id, updated)
            // Needs the unedited shift as well as the edited one, so the covered days before and
            // after the rule change can be compared.
            dropCopiesOfDaysTakenOff(shift, updated)
        }
        // Alerts are rearmed once, after every shift has been written, not once per shift.
        repository.rearmAlerts()
        rereadOpenEventGroup()
        refreshEvents()
    }

    /**
     * Deletes the single-instance copies of [before] on days that [after] no longer covers.
     */
    private fun dropCopiesOfDaysTakenOff(before: EventSeries, after: EventSeries) {
        val copies = repository.getAllRawEvents().filter {
            it.relation == EventRelation.SingleInstanceVariant && it.parentId == before.id
        }
        copies.forEach { copy ->
            val day = copy.startDate
            // A one-day range tests whether that single day is covered. A copy is deleted only
            // when its day was covered before and is not covered now. Copies on days the old rule
            // never covered are kept.
            val wasOn = before.datesBetween(day, day).contains(day)
            val isOn = after.datesBetween(day, day).contains(day)
            if (wasOn && !isOn) repository.deleteEvent(day, copy.id)
        }
    }

    /**
     * The dates a shift occurs on: its DSL-rule expansion plus the start dates of its
     * single-instance variants. Empty when the shift has no rule.
     */
    fun shiftOccurrences(shift: EventSeries): Set<LocalDate> {
        // A blank rule gives no dates, even when single-instance variants exist.
        if (shift.dslRule.isBlank()) return emptySet()
        val fromRule = expandRuleForPreview(
            shift.dslRule, shift.startDate, shift.endDate, of = shift,
        ).toSet()
        val lastingMoves = shift.variantEvents
            .filter { it.relation == EventRelation.SingleInstanceVariant }
            .map { it.startDate }
        // Dates from the rule and from variants merge as a set, so a variant on a day the rule
        // already covers adds nothing.
        return fromRule + lastingMoves
    }

    var rotaSelectedShiftId: String?
        get() = rotaSelectedShiftIdState.value
        set(value) {
            rotaSelectedShiftIdState.value = value
        }

    var rotaMonth: Month
        get() = rotaMonthState.value
        set(value) {
            rotaMonthState.value = value
        }

    /**
     * Opens the rota detail for the open event group, snapshotting its shifts' rules and dates
     * so cancel can restore them.
     */
    fun openRotaDetail() {
        val group = selectedEventGroup ?: return
        // Keyed by shift id. On cancel, shifts missing from this map are left as they are.
        rotaSnapshot = shiftsOf(group).associate {
            it.id to RotaSnapshot(it.dslRule, it.startDate, it.endDate, it.occurrenceLimit)
        }
        currentTab = Tab.RotaDetail
    }

    fun closeRotaDetail() {
        rotaSnapshot = null
        currentTab = Tab.EventGroupDetail
    }

    /**
     * Restores every shift that changed since [openRotaDetail] to its snapshot, then leaves the
     * rota detail.
     */
    fun cancelRotaDetail() {
        val before = rotaSnapshot
        val group = selectedEventGroup
        // Without a snapshot or an open group, cancel only leaves the rota detail.
        if (before != null && group != null) {
            shiftsOf(group).mapNotNull { shift ->
                before[shift.id]?.takeIf { it.differsFrom(shift) }?.let { shift to it }
            }.forEach { (shift, was) ->
                repository.updateEvent(
                    shift.startDate,
                    shift.id,
                    shift.copy(
                        startDate = was.startDate,
                        endDate = was.endDate,
                        dslRule = was.dslRule,
                        occurrenceLimit = was.occurrenceLimit,
                    ),
                )
            }
            repository.rearmAlerts()
            // Reopened by id so the detail view shows the restored shifts, not the stale group
            // object.
            openEventGroupById(group.id)
            refreshEvents()
        }
        rotaSnapshot = null
        currentTab = Tab.EventGroupDetail
    }

    fun closeEventGroup() {
        selectedEventGroup = null
        currentTab = returnTab
    }

    /** The group base a variant event belongs to, or null when it has none. */
    fun groupBaseOf(event: EventSeries): EventSeries? {
        if (!event.relation.isAnyVariant()) return null
        return event.parentId?.let { findRawEvent(it) }?.takeIf { it.isGroupBase }
    }

    fun openInnerEventDetail(inner: EventInstance, outer: EventSeries) {
        selectedInnerEventDetail = InnerEventDetail(inner, outer)
        currentTab = Tab.InnerEventDetail
    }

    /**
     * Opens an event as an inner event when it sits inside another loaded event, otherwise as a
     * regular event.
     */
    fun openEventDetailSmart(event: EventSeries, occurrence: LocalDate, tick: LocalTime? = null) {
        // The event's own outer event wins. Otherwise the first loaded instance listing it as an
        // inner event is used.
        val outer = event.outerEvent
            ?: loadedEvents.values.flatten()
                .firstOrNull { instance -> instance.innerEvents.any { it.id == event.id } }
                ?.event
        if (outer != null) {
            openInnerEventDetail(EventInstance(event, occurrence), outer)
        } else {
            openEventDetail(event, occurrence, tick)
        }
    }

    fun startEditingEvent(event: EventSeries) {
        // Refusals are checked before any saved draft, so a refused event never resumes one.
        if (refusesPartnerEvent(event, "edit")) return
        if (refusesInviteCopy(event, "edit")) return
        draftBook.forEvent(event.id)?.let {
            // Editing returns early only when the draft is actually resumed. Otherwise a fresh
            // edit starts.
            if (resumeDraft(it)) return
        }
        restoringForm = null
        draftKeeper.begin()
        editingEvent = event
        editorSplitAt = null
        pendingEditorSplit = null
        newEventStartDate = null
        currentTab = Tab.NewEvent
    }

    fun startNewEvent(
        date: LocalDate?,
        prefill: NewEventPrefill? = null,
        anchor: NewEventAnchor? = null,
    ) {
        // This only shows the tag picker. The draft keeper starts and the tab changes later, when
        // the choices are confirmed.
        newEventAnchor = anchor
        editingEvent = null
        newEventStartDate = date
        newEventTags = NewEventTags.None
        tagStepKind = null
        tagStepPicks = emptyList()
        newEventPrefill = prefill
        newCalendarItemKind = CalendarItemKind.Event
        newEventParsedForm = null
        showDescribeItForNewEvent = false
        clearPendingChild()
        showTagPickerForNewEvent = true
    }

    fun startNewEventFromDrag(date: LocalDate, prefill: NewEventPrefill, tags: List<EventTag>) {
        restoringForm = null
        draftKeeper.begin()
        newEventAnchor = null
        editingEvent = null
        newEventStartDate = date
        newEventPrefill = prefill
        newCalendarItemKind = CalendarItemKind.Event
        newEventParsedForm = null
        showDescribeItForNewEvent = false
        clearPendingChild()
        // Tags with conflicting defaults go through the tag step first.
        if (combineTagDefaults(tags).conflicts.isNotEmpty()) {
            newEventTags = NewEventTags.None
            tagStepKind = CalendarItemKind.Event
            tagStepPicks = tags
            showTagPickerForNewEvent = true
            return
        }
        newEventTags = NewEventTags.of(tags)
        showTagPickerForNewEvent = false
        currentTab = Tab.NewEvent
    }

    var newEventAnchor: NewEventAnchor?
        get() = newEventAnchorState.value
        private set(value) {
            newEventAnchorState.value = value
        }

    fun confirmNewEventChoices(kind: CalendarItemKind, tags: NewEventTags) {
        restoringForm = null
        draftKeeper.begin()
        newCalendarItemKind = kind
        newEventTags = tags
        showTagPickerForNewEvent = false
        currentTab = Tab.NewEvent
    }

    fun dismissTagPickerForNewEvent() {
        showTagPickerForNewEvent = false
    }

    fun startDescribingNewEvent() {
        showTagPickerForNewEvent = false
        showDescribeItForNewEvent = true
    }

    fun dismissDescribeItForNewEvent() {
        showDescribeItForNewEvent = false
        // Backing out of describing returns to the tag picker rather than closing the flow.
        showTagPickerForNewEvent = true
    }

    fun confirmDescribedDraft(form: NewEventFormState) {
        restoringForm = null
        draftKeeper.begin()
        newEventParsedForm = form
        newCalendarItemKind = form.kind
        // Tags are cleared here because the parsed form supplies the kind and other fields.
        newEventTags = NewEventTags.None
        showDescribeItForNewEvent = false
        showTagPickerForNewEvent = false
        currentTab = Tab.NewEvent
    }

    var eventGroupWizard: EventGroupWizardState?
        get() = eventGroupWizardState.value
        private set(value) {
            eventGroupWizardState.value = value
        }

    fun startCreatingEventGroup(tags: NewEventTags) {
        draftKeeper.begin()
        showTagPickerForNewEvent = false
        eventGroupWizard = EventGroupWizardState(tags)
        currentTab = Tab.NewEventGroup
    }

    private companion object {
        // How much of an invite's key goes into log lines.
        private const val INVITE_KEY_PREFIX_LENGTH = 8
    }

    /**
     * Whether the last [savingForm] call was turned away by [storageGuard].
     * Read once and cleared by [finishDraftedForm].
     */
    private var formSaveRefused = false

    fun cancelEventGroupWizard() {
        draftKeeper.discard()
        eventGroupWizard = null
        currentTab = returnTab
    }

    /** Closes the group wizard, leaving its draft rather than discarding it. */
    fun leaveEventGroupWizard() {
        draftKeeper.leave()
        eventGroupWizard = null
        currentTab = returnTab
    }

    /**
     * Unlike cancel and leave, finishing does not switch back to returnTab.
     */
    fun finishEventGroupWizard() {
        draftKeeper.finished()
        eventGroupWizard = null
    }

    /** A save through the guard: true when it landed. */
    internal fun stored(action: String, write: () -> Unit): Boolean =
        storageGuard.stored(action, write)

    /** [stored], leaving [formSaveRefused] to say whether it was turned away. */
    internal fun savingForm(action: String, save: () -> Unit): Boolean {
        val saved = stored(action, save)
        // The refusal is kept for finishDraftedForm, which must not mark a draft finished when its
        // save never landed.
        formSaveRefused = !saved
        return saved
    }

    /** What to do after a failure on a background scope: a full phone
     *  sets [storageFull], anything else is logged. */
    internal fun reportBackgroundFailure(error: Throwable) {
        // A full phone sets storageFull so the user can be told. Other failures are only logged.
        if (error.isStorageFull()) {
            reportStorageFull("save a change", error)
        } else {
            Logger.error(LogTags.CALENDAR_STATE, "Background work failed: $error")
        }
    }

    internal fun reportStorageFull(action: String, error: Throwable) {
        Logger.error(
            LogTags.CALENDAR_STATE,
            "Could not $action: the phone's storage is full",
            throwable = error,
        )
        storageFull = true
    }

    /**
     * Opens the event form or the group wizard from a stored draft. A draft
     * whose payload cannot be read, or whose edited event is gone, is
     * removed and false is returned.
     */
    fun resumeDraft(draft: StoredDraft): Boolean {
        val journey = DraftCodec.decode(draft.payload)
        val tagsById = tags.associateBy { it.id }
        // decode gives null for an unreadable payload, which the last branch handles.
        val resolved = when (val snapshot = journey) {
            is EventJourney -> {
                // An edited event that no longer exists takes the draft with it.
                val editing = snapshot.editingEventId?.let { id ->
                    findRawEvent(id) ?: run {
                        // The edited event is looked up before any form state is touched, so
                        // returning false here leaves the current form as it was.
                        draftBook.remove(draft.id)
                        return false
                    }
                }
                val form = snapshot.form

                // Clear everything left over from an earlier form before the draft's values go in,
                // so nothing from it leaks into the restored one.
                clearPendingChild()
                showTagPickerForNewEvent = false
                newEventAnchor = null
                editingEvent = editing
                newEventStartDate = form.startDate
                newEventTags = NewEventTags.None
                newEventPrefill = null
                // A kind name that matches no entry falls back to Event instead of failing the
                // restore.
                newCalendarItemKind = CalendarItemKind
                    .entries.firstOrNull { it.name == form.kind }
                    ?: CalendarItemKind.Event

                // restoringForm is set before the keeper begins, so the form opens with the
                // draft's values and not a blank state.
                restoringForm = RestoredForm(form.toFormState(), snapshot.opened)
                draftKeeper.begin(draft)
                // Only a new event keeps a link to its draft parent.
                relinkDraftParent(snapshot.draftParentId.takeIf { editing == null })
                currentTab = Tab.NewEvent
                true
            }

            is GroupJourney -> {
                // Tag ids that no longer match a known tag are dropped, not kept as missing
                // entries.
                val tags = NewEventTags.of(
                    snapshot.wizard.defaultTagIds.mapNotNull { tagsById[it] }
                )

                val wizard = EventGroupWizardState(tags)
                wizard.restore(snapshot.wizard) { tagId -> tagsById[tagId] }

                showTagPickerForNewEvent = false
                eventGroupWizard = wizard
                draftKeeper.begin(draft)
                currentTab = Tab.NewEventGroup
                true
            }

            // A payload that cannot be read is removed from the list.
            null -> {
                draftBook.remove(draft.id)
                false
            }
        }
        return resolved
    }

    /** Takes back the draft parent event, if it still stands as a draft. */
    private fun relinkDraftParent(parentId: String?) {
        // A parent that is missing or no longer a draft is ignored, and nothing is claimed.
        val parent = parentId?.let(::findRawEvent)?.takeIf { it.draft } ?: return
        pendingDraftParent = parent
        draftKeeper.ownDraftParent(parent.id)
    }

    /**
     * Puts a removed draft back on the list, dropping its parent link when
     * that parent is no longer a draft event.
     */
    fun restoreRemovedDraft(draft: StoredDraft) {
        // A draft with no parent link counts as standing. A parent that is gone or saved for real
        // drops the link, so the draft never points at a non-draft event.
        val parentStands = draft.draftParentId()?.let { parentId ->
            findRawEvent(parentId)?.draft == true
        } ?: true

        draftBook.restore(if (parentStands) draft else draft.withoutDraftParent())
    }

    /**
     * Deletes the draft parent event of a removed draft, unless another
     * draft or the open form still holds it.
     */
    fun releaseRemovedDraft(draft: StoredDraft) {
        val parentId = draft.draftParentId() ?: return

        // The open form's pending parent counts as a holder too, not only the stored drafts.
        if (!draftBook.ownsDraftParent(parentId) &&
            pendingDraftParent?.id != parentId) {
            findRawEvent(parentId)
                ?.takeIf { it.draft }
                ?.let { deleteEvent(date = it.startDate, id = it.id) }
        }
    }

    /** Reopens the draft that was still open when the app last closed. */
    fun reopenDraftLeftOpen(): Boolean {
        val openId = repository.openDraftId

        Logger.debug(
            LogTags.EVENT_REPOSITORY,
            "Drafts: launch, open draft $openId",
        )

        // A missing id or draft gives false and leaves reopenedAfterClose unchanged. Otherwise the
        // flag takes the resume result.
        return openId
            ?.let(draftBook::find)
            ?.let {
                resumeDraft(draft = it)
                    .also { resumed -> reopenedAfterClose = resumed }
            } ?: false
    }

    /**
     * Marks the drafted form as finished, unless its last save was refused;
     * that refusal is read once and then cleared.
     */
    fun finishDraftedForm() {
        // A refused save leaves the draft in place, so the user's input stays recoverable. The
        // flag is cleared here so the next finish is not skipped too.
        if (formSaveRefused) {
            formSaveRefused = false
            return
        }

        draftKeeper.finished()
    }

    fun discardDraftedForm() {
        draftKeeper.discard()
    }

    /**
     * Removes a draft, and with it the day variant its event points at when
     * that variant has no children and still matches its series.
     */
    fun removeDraft(id: String): StoredDraft? {
        // Null when no draft has this id. Nothing else is touched then.
        val draft = draftBook.remove(id) ?: return null

        // Only a childless single-instance variant is a removal candidate. A variant with children
        // must stay.
        draft.eventId?.let(::findRawEvent)?.let { event ->
            if (event.relation != EventRelation.SingleInstanceVariant
                || hasChildren(event)) {
                return@let
            }

            // Without its series there is nothing to compare against, so the variant is kept.
            val parent = event.parentId?.let(::findRawEvent) ?: return@let

            // Only a variant identical to its series is deleted. A variant with real changes
            // survives the draft's removal.
            if (saysWhatItsSeriesSays(event, parent)) {
                unsavedDayVariantIds.remove(event.id)
                deleteEvent(date = event.startDate, id = event.id)
            }
        }

        return draft
    }

    /** Whether [copy] matches [series] in title, time, duration, location,
     *  colour, tags, all-day and kind. */
    private fun saysWhatItsSeriesSays(copy: EventSeries, series: EventSeries): Boolean =
        copy.title == series.title
            && copy.time == series.time
            && copy.duration == series.duration
            && copy.location == series.location
            && copy.eventColour == series.eventColour
            && copy.tags.map(EventTag::id) == series.tags.map(EventTag::id)
            && copy.allDay == series.allDay
            && copy.kind == series.kind

    /** Parses .ics text and opens its import preview. */
    fun startIcsFileImportPreview(icsText: String) {
        showIcsFileImportPreview(result = parseIcsFileImport(icsText = icsText))
    }

    /** Opens the import preview for an already parsed file. */
    fun showIcsFileImportPreview(result: IcsFileImportResult) {
        icsFileImport = result
        currentTab = Tab.IcsImportPreview
    }

    /** Closes the preview without writing anything. */
    fun cancelIcsFileImportPreview() {
        icsFileImport = null
        currentTab = returnTab
    }

    fun openReceivedInvite(fragment: String) {
        receivedInvite = fragment
        currentTab = Tab.ReceivedInvite
    }

    /** Closes the invite view. */
    fun closeReceivedInvite() {
        receivedInvite = null
        currentTab = returnTab
    }

    /**
     * Puts copies of a received invite's dates on the calendar in the
     * background; when there are none, only logs why.
     */
    fun putInviteOnCalendar(received: ReceivedEvent) {
        val copies =
            InviteCalendar.copiesOf(
                received = received,
            )

        // No copies means nothing is launched, and the reasons are logged instead.
        if (copies.isEmpty()) {
            Logger.warning(
                LogTags.EVENT_LINK,
                "Invite ${received.rid.take(INVITE_KEY_PREFIX_LENGTH)}: nothing " +
                        "to put on the calendar (answer ${received.answer}, " +
                        "${received.event.timing.dates.size} date(s), start " +
                        "${received.event.timing.startDate}, " +
                        "${received.answerDates.size} the other way)",
            )

            return
        }

        Logger.debug(
            LogTags.EVENT_LINK,
            "Invite ${received.rid.take(INVITE_KEY_PREFIX_LENGTH)}: " +
                    "${copies.size} copy(ies) going on the calendar",
        )

        // The copies are written off the main thread, on Dispatchers.Default.
        scope.launch(Dispatchers.Default) {
            putInviteOnCalendar(
                received = received,
                copies = copies,
            )
        }
    }

    /** The ids of the tasks ticked on this occurrence. */
    suspend fun taskTicksOn(occurrence: OccurrenceKey): Set<String> =
        repository.ticksOn(occurrence)

    /** See [tickTask]. */
    suspend fun setTaskTicked(
        event: EventSeries,
        occurrence: OccurrenceKey,
        taskId: String,
        ticked: Boolean,
    ) {
        // The refusal is checked on the stored event before anything is written; when it refuses,
        // nothing is ticked and the alerts stay as they were.
        if (refusesPartnerEvent(findRawEvent(event.id), "tick a task")) return
        repository.tickTask(event, occurrence, taskId, ticked)
        // Alerts are rearmed only after the tick is stored, so they see the new state.
        repository.rearmAlerts()
        refreshEvents()
    }

    private fun showTasks(eventId: String, tasks: EventTasks) {
        // Lists without the event are kept as they are; only entries with a matching id get the
        // new tasks.
        loadedEvents = loadedEvents.mapValues { (_, eventInstances) ->
            if (eventInstances.none { it.id == eventId }) {
                eventInstances
            } else {
                eventInstances.map {
                    if (it.id == eventId) {
                        it.copy(event = it.event.copy(tasks = tasks))
                    } else it
                }
            }
        }
        // The open detail keeps its date, and only its tasks change, only when it shows this
        // event.
        selectedEventDetail?.let { (it, date) ->
            if (it.id == eventId) {
                selectedEventDetail = it.copy(tasks = tasks) to date
            }
        }
    }

    private fun showLinks(eventId: String, links: List<EventLink>) {
        loadedEvents = loadedEvents.mapValues { (_, eventInstances) ->
            if (eventInstances.none { it.id == eventId }) {
                eventInstances
            } else {
                eventInstances.map {
                    if (it.id == eventId) {
                        it.copy(event = it.event.copy(links = links))
                    } else it
                }
            }
        }
        selectedEventDetail?.let { (it, date) ->
            if (it.id == eventId) {
                selectedEventDetail = it.copy(links = links) to date
            }
        }
    }

    fun replaceLinks(eventId: String, links: List<EventLink>) {
        // When the save fails, return before anything on screen changes.
        if (!stored("save the links") { repository.replaceLinks(eventId, links) }) return
        // Show the new links at once; then refresh.
        showLinks(eventId, links)
        refreshEvents()
    }

    fun replacePhoneNumbers(eventId: String, numbers: List<PhoneNumber>) {
        if (!stored("save the phone numbers") {
                repository.replacePhoneNumbers(eventId, numbers)
            }) {
            return
        }
        // Show the new numbers at once; then refresh.
        showPhoneNumbers(eventId, numbers)
        refreshEvents()
    }

    fun replaceTasks(eventId: String, tasks: EventTasks) {
        if (refusesPartnerEvent(findRawEvent(eventId), "change tasks")) return
        // Show the new tasks at once; then save them.
        showTasks(eventId, tasks)
        // The tasks are already on screen; saving, rearming alerts and refreshing run later in
        // this order, so the refresh reads the saved tasks.
        scope.launch {
            repository.replaceTasks(eventId, tasks)
            repository.rearmAlerts()
            refreshEvents()
        }
    }

    /** Deletes the invite's copied events and clears its calendar link. */
    fun takeInviteOffCalendar(rid: String) {
        scope.launch(Dispatchers.Default) {
            // The events are deleted first, then the link is cleared; the refresh comes last so it
            // sees both.
            repository.deleteEventsBySource(InviteCalendar.sourceId(rid))
            putEventLinkOnCalendar(rid, null)
            refreshEvents()
        }
    }

    /** The copied events stay, but are no longer tied to the invite. */
    fun keepInviteAsLastCopy(rid: String) {
        scope.launch(Dispatchers.Default) { repository.forgetEventSource(InviteCalendar.sourceId(rid)) }
    }

    /** See [forgetCancelledDate]. */
    fun removeCancelledDate(rid: String, date: String) {
        // A null result leaves the calendar untouched.
        val refreshed = forgetCancelledDate(rid, date) ?: return
        // Put the updated copy back on the calendar.
        putInviteOnCalendar(refreshed)
    }

    /** Sends the answer to the invite and puts the answered copy on or off the calendar. */
    suspend fun answerInviteCopy(
        received: ReceivedEvent,
        answer: String,
        name: String? = null,
    ) {
        val refreshed = answerEventLink(received.fragment, answer, name)
        // Only Going puts the invite on the calendar; any other answer takes it off.
        if (answer == "GOING") {
            putInviteOnCalendar(refreshed)
        } else {
            // The rid comes from the answered copy, not from the received event.
            takeInviteOffCalendar(refreshed.rid)
        }
    }

    /** Replaces [eventId]'s numbers everywhere the event is shown; nothing is saved. */
    private fun showPhoneNumbers(eventId: String, numbers: List<PhoneNumber>) {
        // Days without the event keep their existing list.
        loadedEvents = loadedEvents.mapValues { (_, dayEvents) ->
            if (dayEvents.none { it.id == eventId }) dayEvents
            else dayEvents.map { instance ->
                if (instance.id == eventId) {
                    instance.copy(event = instance.event.copy(phoneNumbers = numbers))
                } else {
                    instance
                }
            }
        }
        selectedEventDetail?.let { (series, occ) ->
            if (series.id == eventId) {
                selectedEventDetail = series.copy(phoneNumbers = numbers) to occ
            }
        }
    }

    /** Saves the previewed `.ics` import; does nothing while another import is running. */
    fun confirmIcsFileImportPreview() {
        val preview = icsFileImport as? IcsFileImportResult.Found ?: return
        // Only one import may run at a time: a second confirm while the flag is set returns
        // without writing.
        if (!icsImportRunning.compareAndSet(false, true)) return
        scope.launch(importWrites) {
            try {
                writeIcsFileImport(preview.events)
                closeIcsFileImport(preview)
            } finally {
                // Cleared even when the write throws, so a failed import does not block later
                // ones.
                icsImportRunning.set(false)
            }
            // Skipped when the write throws, because the exception leaves the coroutine before
            // reaching here.
            repository.rearmAlerts()
            refreshEvents()
        }
    }

    /**
     * Writes the events an `.ics` file brought in, keeping the tags and
     * links that stored events with the same id already have.
     */
    private suspend fun writeIcsFileImport(events: List<IcsEvent>) {
        val existing = repository.getAllRawEvents().associateBy { it.id }
        // Resolve every category against Your Tags once, creating the tags
        // that do not exist yet.
        val categoryTags = tagsForIcsCategories(events.flatMap { it.categories })
        val prepared = events.map { ics ->
            val series = ics.toEventSeries()
            // Lowercased with Locale.ROOT to match the map's keys; categories with no tag are
            // dropped.
            val imported = ics.categories.mapNotNull { categoryTags[it.lowercase(Locale.ROOT)] }
            val withTags = series.copy(
                tags = ((existing[series.id]?.tags ?: emptyList()) + imported).distinctBy { it.id }
            )
            ics to if (withTags.tags.isEmpty()) series else withTags
        }
        // All events are stored first, so the link and description steps below work on saved
        // events.
        repository.upsertEvents(prepared.map { it.second })
        prepared.forEach { (ics, series) ->
            val existingLinks = existing[series.id]?.links ?: emptyList()
            mergeIcsLinks(ics, series.id, existingLinks)
            repository.fillImportedDescription(series, ics.description)
        }
    }

    /**
     * Which [EventTag] each category resolves to, keyed by its lowercased
     * name, creating a tag where none has that name yet.
     */
    private suspend fun tagsForIcsCategories(categories: List<String>): Map<String, EventTag> {
        // With no categories, the repository is not read at all.
        if (categories.isEmpty()) return emptyMap()
        val tags = repository.yourTags()
        val byCategory = HashMap<String, EventTag>()
        for (tag in tags) {
            // getOrPut keeps the first tag per trimmed, lowercased name, so "Work " and "work" map
            // to whichever comes first.
            byCategory.getOrPut(tag.name.trim().lowercase(Locale.ROOT)) { tag }
        }
        val untagged = icsCategoriesNeedingTags(categories, tags)
        for (name in untagged) {
            byCategory[name.lowercase(Locale.ROOT)] = repository.addTag(
                name,
                icsCategoryTagColour(name),
                ThemeColourTransformer.Theme.LIGHT,
            )
        }
        // Your Tags is reread only when tags were created.
        if (untagged.isNotEmpty()) this.tags = repository.yourTags()
        return byCategory
    }

    // The group page to reopen once a variant edit started from a shift prompt is done.
    private var variantEditReturnsToGroup: String? = null

    /**
     * True only while splitFromOccurrence runs. The finally below resets it even if saving throws.
     */
    private var splitting = false

    private fun mergeIcsLinks(ics: IcsEvent, eventId: String, current: List<EventLink>) {
        val merged = EventLinks.mergeFound(current, ics.foundLinks(), "ics_file") { Uuid.generate() }
        // Writes only when merging found links changed the list, so an import with nothing new
        // leaves the stored links untouched.
        if (merged != current) repository.replaceLinks(eventId, merged, false)
    }

    private fun closeIcsFileImport(preview: IcsFileImportResult) {
        // Identity check: only the preview that is still showing gets closed. If a newer import
        // has replaced it, the newer one stays open.
        if (icsFileImport !== preview) return
        icsFileImport = null
        if (currentTab == Tab.IcsImportPreview) currentTab = returnTab
    }

    /** Start creating a variant of an existing series. */
    fun startCreatingVariant(baseEvent: EventSeries) {
        if (refusesPartnerEvent(baseEvent, "add a variant to")) return
        if (refusesInviteCopy(baseEvent, "add a variant to")) return
        pendingParentEventId = baseEvent.id
        pendingParentDslRule = baseEvent.dslRule
        pendingParentEvent = baseEvent
        pendingChildRelation = ChildRelation.VARIANT
        newCalendarItemKind = baseEvent.kind
        discardUnfinishedDraftParent()
        editingEvent = null
        newEventStartDate = null
        newEventPrefill = null
        currentTab = Tab.NewEvent
    }

    /** Edit an inner event from the outer event's page. */
    fun startEditingInnerEvent(inner: EventSeries, outer: EventSeries) {
        if (refusesPartnerEvent(outer, "edit an inner event of")) return
        editingEvent = inner
        pendingParentEvent = outer
        pendingChildRelation = ChildRelation.EDIT_INNER_EVENT
        newEventStartDate = null
        currentTab = Tab.NewEvent
    }

    // --- A shift was changed on a given day: edit every day or just that one ---

    fun askToEditShiftOnDay(shift: EventSeries, date: LocalDate) {
        shiftDayEdit = ShiftDayEdit(shift, date)
    }

    fun dismissShiftDayEdit() { shiftDayEdit = null }

    fun editShiftEveryDay() {
        val asked = shiftDayEdit ?: return
        // The prompt is cleared before any refusal or lookup, so a refused or failed edit still
        // dismisses it.
        shiftDayEdit = null
        // Prefers the stored copy of the shift over the one captured when the prompt opened,
        // falling back to it if none is found.
        val shift = findRawEvent(asked.shift.id) ?: asked.shift
        // Editing every day needs a group; without one nothing opens.
        val group = groupBaseOf(shift) ?: return
        variantEditReturnsToGroup = group.id
        startEditingVariant(shift, group)
    }

    fun editShiftJustOneDay() {
        val asked = shiftDayEdit ?: return
        shiftDayEdit = null
        val shift = findRawEvent(asked.shift.id) ?: asked.shift
        // May be null, which also clears any earlier return page.
        val group = groupBaseOf(shift)
        if (refusesPartnerEvent(shift, "edit a day of")) return
        val day = RuleOutput(asked.date)
        val existing = singleInstanceVariantFor(shift, day)
        val copy = existing ?: createSingleInstanceVariant(shift, day, shift)
        // Only variants made here are tracked, so dropUnsavedDayVariants never deletes a day
        // variant that already existed.
        if (existing == null) unsavedDayVariantIds.add(copy.id)
        variantEditReturnsToGroup = group?.id
        startEditingVariant(copy, shift)
    }

    /** Reopens the group a variant edit came from; true if its page is now showing. */
    fun returnFromVariantEdit(): Boolean {
        val groupId = variantEditReturnsToGroup ?: return false
        // Cleared before opening, so the return happens at most once.
        variantEditReturnsToGroup = null
        openEventGroupById(groupId)
        // The open call may not switch tabs; the tab check tells the caller whether the group page
        // is showing.
        return currentTab == Tab.EventGroupDetail
    }

    fun startEditingVariant(variant: EventSeries, base: EventSeries) {
        if (refusesPartnerEvent(base, "edit a variant of")) return
        if (refusesInviteCopy(base, "edit a variant of")) return
        editingEvent = variant
        pendingParentEvent = base
        pendingChildRelation = ChildRelation.EDIT_VARIANT
        newEventStartDate = null
        currentTab = Tab.NewEvent
    }

    fun startCreatingInnerEvent(outerEvent: EventSeries) {
        if (refusesPartnerEvent(outerEvent, "add an inner event to")) return
        pendingParentEventId = outerEvent.id
        pendingParentEvent = outerEvent
        pendingChildRelation = ChildRelation.INNER_EVENT
        newCalendarItemKind = CalendarItemKind.Event
        discardUnfinishedDraftParent()
        editingEvent = null
        newEventStartDate = null
        newEventPrefill = null
        currentTab = Tab.NewEvent
    }

    fun returnFromChildFlow() {
        editingEvent = null
        clearPendingChild()
        val group = selectedEventGroup
        // Back to the page the form was opened from: the event page (also under its inner event's
        // page), the group page reopened by id, else the saved return tab.
        currentTab = if (selectedEventDetail != null && (formOpener == Tab.EventDetail || formOpener == Tab.InnerEventDetail)) {
            Tab.EventDetail
        } else if (group != null && formOpener == Tab.EventGroupDetail) {
            openEventGroupById(group.id)
            Tab.EventGroupDetail
        } else {
            returnTab
        }
    }

    /** Stores the event as a draft parent that a child flow can link to. */
    fun addEventForLinking(request: CreateEventRequest): EventSeries {
        // Saved as a draft and owned by draftKeeper, so it can be discarded if the child flow is
        // not finished.
        val event = repository.addEvent(request.copy(draft = true))
        pendingDraftParent = event
        draftKeeper.ownDraftParent(event.id)
        refreshEvents()
        return event
    }

    fun singleInstanceVariantFor(base: EventSeries, occurrence: LocalDate): EventSeries? =
        editor.singleInstanceVariantFor(base, occurrence)

    fun singleInstanceVariantFor(base: EventSeries, occurrence: RuleOutput): EventSeries? =
        editor.singleInstanceVariantFor(base, occurrence)

    fun applyEditToSingleOccurrence(base: EventSeries, occurrence: LocalDate, edited: EventSeries) {
        applyEditToSingleOccurrence(base, RuleOutput(occurrence), edited)
    }

    fun applyEditToSingleOccurrence(base: EventSeries, occurrence: RuleOutput, edited: EventSeries) {
        if (refusesPartnerEvent(base, "edit a day of")) return
        if (refusesInviteCopy(base, "edit a day of")) return
        // A failed save leaves the open page as it was.
        if (!stored("save a day of '${base.title}'") {
                editor.applyToSingleOccurrence(base, occurrence, edited)
            }
        ) return
        val open = selectedOccurrence ?: return
        // The open page showed this day of the base: point it at the day's variant.
        if (open.event.id == base.id && open.at.date == occurrence.date) {
            editor.singleInstanceVariantFor(base, occurrence)?.let { copy ->
                selectedOccurrence = OpenOccurrence(findRawEvent(copy.id) ?: copy, open.at)
            }
        }
    }

    fun editSingleOccurrence(base: EventSeries, occurrence: LocalDate) {
        editSingleOccurrence(base, RuleOutput(occurrence))
    }

    fun editSingleOccurrence(base: EventSeries, occurrence: RuleOutput) {
        if (refusesPartnerEvent(base, "edit a day of")) return
        if (refusesInviteCopy(base, "edit a day of")) return
        val existing = singleInstanceVariantFor(base, occurrence)
        val variant = existing ?: createSingleInstanceVariant(base, occurrence, base)
        // Only a page showing this base on this date is repointed to the variant.
        if (selectedOccurrence?.event?.id == base.id && selectedOccurrence?.at?.date == occurrence.date) {
            selectedOccurrence = OpenOccurrence(variant, occurrence)
        }
        startEditingEvent(variant)
        if (existing == null) unsavedDayVariantIds.add(variant.id)
    }

    /** Deletes day variants that were created for an edit but never got a draft or children. */
    private fun dropUnsavedDayVariants() {
        // Iterates over a copy because ids are removed from the set inside the loop.
        for (id in unsavedDayVariantIds.toList()) {
            // A variant with a draft stays tracked and is checked again on a later call.
            if (draftBook.forEvent(id) != null) continue
            // Dropped from tracking before the remaining checks, so a variant that is gone or has
            // children is forgotten but never deleted.
            unsavedDayVariantIds.remove(id)
            val stored = findRawEvent(id) ?: continue
            if (hasChildren(stored)) continue
            // The base is read before the delete so the open page can fall back to it.
            val base = stored.parentId?.let { findRawEvent(it) }
            deleteEvent(stored.startDate, id)
            pointOpenPageAtBase(id, base)
        }
    }

    /**
     * Counts both embedded inner events and any stored event naming this one as parent.
     */
    private fun hasChildren(event: EventSeries): Boolean =
        event.innerEvents.isNotEmpty() || repository.getAllRawEvents().any { it.parentId == event.id }

    private fun pointOpenPageAtBase(variantId: String, base: EventSeries?) {
        val open = selectedOccurrence ?: return
        if (open.event.id != variantId) return
        // With no base found, the open page is cleared.
        selectedOccurrence = base?.let { OpenOccurrence(it, open.at) }
    }

    private fun createSingleInstanceVariant(base: EventSeries, occurrence: RuleOutput, edited: EventSeries): EventSeries =
        editor.createSingleInstanceVariant(base, occurrence, edited)

    fun applyEditToWholeSeries(base: EventSeries, edited: EventSeries, keepOwnFields: Set<DeltaField> = emptySet()) {
        if (refusesPartnerEvent(base, "edit")) return
        if (refusesInviteCopy(base, "edit", edited)) return
        stored("save '${base.title}'") {
            editor.applyToWholeSeries(base, edited, keepOwnFields)
        }
    }

    fun applyEditFromOccurrenceOnward(base: EventSeries, splitAt: RuleOutput, edited: EventSeries) {
        if (refusesPartnerEvent(base, "edit")) return
        if (refusesInviteCopy(base, "edit", edited)) return
        var continuation: EventSeries? = null
        splitting = true
        try {
            stored("save '${base.title}' from a day onward") {
                continuation = editor.splitFromOccurrence(base, splitAt, edited)
            }
        } finally {
            splitting = false
        }
        // Null when the save failed or the editor returned no series.
        val split = continuation ?: return
        // A split into a new series hands it the tasks and inner events from the split day on.
        if (split.id != base.id) {
            giveTasks(base, split, splitAt.date)
            giveInnerEvents(base, split, splitAt.date)
        }
    }

    private fun giveInnerEvents(base: EventSeries, continuation: EventSeries, splitDate: LocalDate) {
        base.innerEvents
            .filter { it.innerAnchor.movesWithHost || it.startDate >= splitDate }
            .forEach { inner -> copyInnerEvent(inner, continuation.id) }
        refreshEvents()
    }

    // ==================================================================
    // Event modifications
    // ==================================================================

    /**
     * Copies [inner] as a new inner event of [outerId]. The copy gets a fresh id, and its alerts,
     * links and phone numbers get fresh ids too; the inner anchor and its offsets are carried over
     * from [inner]. Does nothing more once the stored copy cannot be found.
     */
    private fun copyInnerEvent(inner: EventSeries, outerId: String) {
        val request = inner.asCreateEventRequest()
        val alerts = emptyAlertSet().apply { inner.alerts.forEach { add(it.withNewId()) } }
        val copy =
            repository.addEvent(
                request.copy(
                    id = Uuid.generate(),
                    alarmNotifications = alerts,
                    draft = true,
                    links = inner.links.map { it.copy(id = Uuid.generate()) },
                    phoneNumbers = inner.phoneNumbers.map { it.copy(id = Uuid.generate()) },
                ),
            )
        // The link is written before the lookup. If the lookup fails, the copy stays linked to
        // outerId but has none of the source's anchor values.
        repository.insertInnerEventLink(outerId, copy.id)
        val linked = findRawEvent(copy.id) ?: return
        // Restore the source's attachment on the stored copy.
        val timed =
            linked.copy(
                innerAnchor = inner.innerAnchor,
                innerAnchorOffsetDays = inner.innerAnchorOffsetDays,
                innerAnchorOffsetMinutes = inner.innerAnchorOffsetMinutes,
            )
        // The update is keyed by both start date and id, so the re-read copy is passed in full.
        repository.updateEvent(timed.startDate, timed.id, timed)
    }

    /** Remakes this alert with a fresh id, so a copy's alarms never match the source's. */
    private fun EventAlert.withNewId(): EventAlert =
        EventAlert(
            id = Uuid.generate(),
            title = title,
            type = type,
            time = time,
            triggerType = triggerType,
            timeOffsetMinutes = timeOffsetMinutes,
            action = action,
            displayStyle = displayStyle,
            rings = rings,
            enabled = enabled,
        )

    /**
     * Gives [continuation] its own task list, copying the tasks of [base] that were not inherited
     * and have no occurrence or one on or after [splitDate], together with [base]'s own task groups.
     * Copies get fresh ids, and group links are remapped to the copied groups.
     */
    private fun giveTasks(
        base: EventSeries,
        continuation: EventSeries,
        splitDate: LocalDate,
    ) {
        // A task is kept only when it is the base's own and is either undated or dated on or after
        // splitDate. An inherited task is always dropped, and so is an own task whose occurrence
        // falls before the split.
        val ownTasks = base.tasks.tasks.filter { !it.isInherited && (it.occurrence?.let { occurrence -> occurrence.date >= splitDate } ?: true) }
        // With nothing to copy, no coroutine is launched and the continuation's task list is left
        // untouched.
        if (ownTasks.isEmpty()) return
        // Only the base's own groups are copied. A kept task whose group was inherited finds no
        // entry here, so its copy ends up with a null groupId.
        val groupIdMap = base.tasks.groups.filter { it.inheritedFrom == null }.associate { it.id to it.copy(id = Uuid.generate()) }
        val copied = EventTasks(
            tasks = ownTasks.map { it.copy(id = Uuid.generate(), groupId = it.groupId?.let(groupIdMap::get)?.id) },
            groups = groupIdMap.values.toList(),
            completesItem = base.tasks.completesItem,
        )
        // Stores the copied tasks on the continuation, then re-arms alerts and reloads the events.
        scope.launch {
            // This runs later on scope, so giveTasks returns before the tasks are stored. Alerts
            // are re-armed and events reloaded only after the replacement, in that order.
            repository.replaceTasks(continuation.id, copied)
            repository.rearmAlerts()
            refreshEvents()
        }
    }

    /**
     * Saves [request] as a continuation segment that follows [previousSegmentId] in the split
     * chain and returns the stored segment.
     */
    private fun addContinuationEvent(
        request: CreateEventRequest,
        previousSegmentId: String,
    ): EventSeries {
        val continuation =
            repository.addEvent(
                request.copy(
                    isVariant = true,
                ),
            )
        // The relation and parent are set on the returned object itself and only persist through
        // the update that follows.
        continuation.relation = EventRelation.Continuation
        continuation.parentId = previousSegmentId
        repository.updateEvent(continuation.startDate, continuation.id, continuation)
        refreshEvents()
        return continuation
    }

    /**
     * Saves [request] as a new event related to the saved [baseEventId] by [relation] and links it
     * to the base. The new event takes the base's tags when it has none of its own, and keeps the
     * alerts of [request].
     */
    fun addEventAsVariant(
        request: CreateEventRequest,
        baseEventId: String,
        relation: EventRelation = EventRelation.Variant,
    ): EventSeries {
        val variant =
            repository.addEvent(
                request.copy(
                    alarmNotifications = emptyAlertSet(),
                    isVariant = true,
                ),
            )
        variant.relation = relation
        variant.parentId = baseEventId
        linkVariant(baseEventId, variant)
        // The variant's own tags win. If it has none and the base cannot be found, it stays with
        // an empty tag list.
        val tags = variant.tags.ifEmpty { findRawEvent(baseEventId)?.tags ?: emptyList() }
        val stamped =
            variant.copy(
                tags = tags,
                alerts = request.alarmNotifications,
            )
        repository.updateEvent(stamped.startDate, stamped.id, stamped)
        refreshEvents()
        return stamped
    }

    /** Saves [request] as an inner event linked below the saved [outerEventId]. */
    fun addEventAsInnerEvent(
        request: CreateEventRequest,
        outerEventId: String,
    ) {
        val inner =
            repository.addEvent(
                request.copy(
                    draft = true,
                ),
            )
        Logger.debug(
            LogTags.INNER_EVENT,
            "Created inner event ${inner.id} for outer event $outerEventId",
            eventId = inner.id,
        )
        repository.insertInnerEventLink(outerEventId, inner.id)
        refreshEvents()
    }

    /**
     * Saves [request] as an inner event linked below the saved [outerEventId]. When both
     * [timingAnchor] and [timingOffsetMinutes] are supplied, the timing is stored and, if it maps
     * to a relative anchor, the event is anchored inside its outer event with that offset.
     */
    fun addEventAsInnerEventWithTiming(
        request: CreateEventRequest,
        outerEventId: String,
        timingAnchor: String?,
        timingOffsetMinutes: Int?,
    ) {
        val inner =
            repository.addEvent(
                request.copy(
                    draft = true,
                ),
            )
        // Timing is stored only when both parts are present. A lone anchor or a lone offset is
        // ignored.
        if (timingAnchor != null && timingOffsetMinutes != null) {
            repository.insertInnerEventTiming(inner.id, timingAnchor, timingOffsetMinutes)
        }
        repository.insertInnerEventLink(outerEventId, inner.id)
        // Anchor the stored event to its outer event with the resolved offset.
        val pill = relativeAnchorOf(timingAnchor, timingOffsetMinutes, inner.duration.toTotalMinutes())
        // With no relative anchor, the event keeps the relation and parent it was stored with and
        // is not anchored.
        if (pill != null) {
            val (anchorRef, offset) = pill
            // If the stored event cannot be re-read, the in-memory result of addEvent is used
            // instead.
            val fresh = findRawEvent(inner.id) ?: inner
            val anchored =
                fresh.copy(
                    relation = EventRelation.InnerEvent,
                    parentId = outerEventId,
                    innerAnchor = anchorRef,
                    innerAnchorOffsetMinutes = offset,
                )
            repository.updateEvent(anchored.startDate, anchored.id, anchored)
        }
        refreshEvents()
    }

    /**
     * Reloads the pending draft parent from storage when it is the event [parentId], and returns it;
     * returns null when the pending draft parent is another event or there is none.
     */
    fun refreshPendingDraftParent(parentId: String): EventSeries? {
        // When another event is pending, pendingDraftParent is left as it is.
        val draftParent = pendingDraftParent?.takeIf { it.id == parentId } ?: return null
        // If storage no longer has the event, the earlier copy is kept as the pending parent.
        val refreshedParent = findRawEvent(parentId) ?: draftParent
        pendingDraftParent = refreshedParent
        return refreshedParent
    }

    fun clearPendingChild() {
        // This must run before pendingDraftParent is cleared below, because it reads that value to
        // find the draft to delete.
        discardUnfinishedDraftParent()
        dropUnsavedDayVariants()
        pendingChildRelation = null
        pendingParentEventId = null
        pendingParentDslRule = null
        pendingParentEvent = null
        pendingDraftParent = null
    }

    /** Deletes the pending draft parent if it is still a stored draft that no draft owns. */
    private fun discardUnfinishedDraftParent() {
        val abandoned = pendingDraftParent ?: return
        // The field is cleared before any check, so it is null even when the event is kept.
        pendingDraftParent = null
        val stored = findRawEvent(abandoned.id) ?: return
        // A parent that has already been saved as a non-draft is never deleted here.
        if (!stored.draft) return
        if (draftBook.ownsDraftParent(stored.id)) return
        deleteEvent(stored.startDate, stored.id)
    }

    // ==================================================================
    // Navigation
    // ==================================================================

    fun navigateTo(tab: Tab) {
        // Pending child state, and any abandoned draft parent, is dropped on every navigation.
        clearPendingChild()
        if (currentTab == Tab.NewEvent || currentTab == Tab.NewEventGroup) {
            draftKeeper.leave()
            if (currentTab == Tab.NewEventGroup) {
                eventGroupWizard = null
            }
            // When leaving an editor, the alerts screen is opened with returnTab, and currentTab
            // is not changed.
            if (tab == Tab.DefaultAlerts) {
                openDefaultAlerts(returnTab)
                return
            }
        }
        if (tab == Tab.DefaultAlerts) {
            openDefaultAlerts()
            return
        }
        currentTab = tab
    }

    /**
     * Expands [dslRule] from [startDate] for a preview. The window runs two years past
     * [startDate], or to [minWindowEnd] when that is later.
     */
    fun expandRuleForPreview(
        dslRule: String,
        startDate: LocalDate,
        endDate: LocalDate?,
        minWindowEnd: LocalDate? = null,
        of: EventSeries? = null,
    ): List<LocalDate> {
        val defaultEnd = startDate.plus(DatePeriod(years = 2))
        // For example, a minWindowEnd three years after startDate extends the window to three
        // years, while an earlier one leaves it at two.
        val windowEnd = if (minWindowEnd != null) maxOf(defaultEnd, minWindowEnd) else defaultEnd
        return repository.expandRuleForPreview(dslRule, startDate, endDate, windowEnd, of)
    }

    // ==================================================================
    // Rule NL ↔ DSL conversion
    // ==================================================================

    /** Renders a stored rule as natural language, relative to [startDate]. */
    fun ruleToNL(
        dslRule: String,
        startDate: LocalDate,
    ): String = repository.ruleToNL(dslRule, startDate)

    /** Compiles user NL into DSL source. */
    fun ruleFromNL(nl: String): String = repository.parseNlRule(nl)

    /** True when [dslRule] is a valid rule. */
    fun isValidDslRule(dslRule: String): Boolean = repository.isValidDslRule(dslRule)

    /** The rule loop that [changed] would complete among the saved events, if any. */
    fun ruleLoopThrough(changed: EventSeries): RuleLoop? = repository.ruleLoopThrough(changed)

    /** The rule loop that the [changed] events would complete, taking [unsaved] events into account, if any. */
    fun ruleLoopThrough(
        changed: List<EventSeries>,
        unsaved: List<EventSeries> = emptyList(),
    ): RuleLoop? = repository.ruleLoopThrough(changed, unsaved)

    /** The rule loop that [series] already stands in, if any. */
    fun standingRuleLoop(series: EventSeries): RuleLoop? = repository.standingRuleLoop(series)

    var afterEventUpdated: ((EventSeries) -> Unit)? = null

    var afterEventDeleted: ((String) -> Unit)? = null

    var afterEventsChanged: (() -> Unit)? = null

    /** Offer to attach the event [childId] to a loaded event that contains it at [date]
     *  and [time], unless the event is already linked to something. Clears the offer
     *  when there is no containing event. */
    fun offerAttachIfContained(childId: String, date: LocalDate, time: LocalTime? = null) {
        // Already linked to something — don't prompt again.
        val saved = findRawEvent(childId)
        if (saved != null && saved.relation != EventRelation.Standalone) return
        // Search every loaded occurrence.
        val candidates = events.values.flatten()
        val containing = findContainingEvent(
            candidates = candidates,
            date = date,
            time = time,
            excludingId = childId,
            // Containment length of the saved event; 0 when it isn't saved yet.
            lengthMinutes = saved?.let { containmentLengthMinutes(it) } ?: 0
        )
        // No containing event yields null, which clears any earlier offer.
        pendingAttachOffer = containing?.let { PendingAttachOffer(childId, it) }
    }

    /** Drop the current attach prompt (decline or answered). */
    fun dismissAttachOffer() {
        pendingAttachOffer = null
    }

    /** References of the [changed] and [unsaved] events that aren't seen, as reported
     *  by the repository. */
    fun unseenReferences(changed: List<EventSeries>, unsaved: List<EventSeries> = emptyList()): List<UnseenReference> =
        repository.unseenReferences(changed, unsaved)

    /** displayName per memberId of the sharing members. */
    fun getMemberNames(): Map<String, String> =
        sharingMembers.associate { it.memberId to it.displayName }

    /** Update an event in the repository by ID, then refresh the loaded window, the
     *  selected occurrence and the listeners. */
    fun updateEvent(id: String, updated: EventSeries) {
        val stored = findRawEvent(id)
        if (refusesPartnerEvent(stored, "edit")) return
        if (refusesInviteCopy(stored, "edit", updated)) return
        unsavedDayVariantIds -= id
        val entry = loadedEvents.entries.firstOrNull { (_, evs) -> evs.any { it.id == id } }
        val existing = entry?.value?.firstOrNull { it.id == id }?.event
        // The date key of the first loaded day holding the event is the base date for the save.
        // The new start date is used only when the event isn't loaded.
        val baseDate = entry?.key ?: updated.startDate
        // When the save reports failure, the method stops here, so the loaded window, the
        // selection and the listeners keep their pre-edit state. The id has already been removed
        // from unsavedDayVariantIds by this point.
        if (!stored("save '${updated.title}'") { repository.updateEvent(baseDate, id, updated) }) return
        resetEventsFeed()
        rereadOpenEventGroup()
        // Keep the loaded instance's links, phone numbers and tasks.
        val preservedLinks = existing?.links ?: updated.links
        val preservedPhones = existing?.phoneNumbers ?: updated.phoneNumbers
        val preservedTasks = existing?.tasks ?: updated.tasks
        // When the event wasn't loaded, the links, phones and tasks come from the update itself.
        val applied = updated.copy(
            links = preservedLinks,
            phoneNumbers = preservedPhones,
            tasks = preservedTasks,
        )
        selectedOccurrence?.let { (current, at) ->
            if (current.id == id) {
                // The selected day is recomputed from the pre-edit event, the old date and the
                // applied event, so the selection follows the edit.
                selectedOccurrence = OpenOccurrence(applied, at.copy(
                    date = dayAfterEdit(current, at.date, applied)
                ))
            }
        }
        // A whole-window reload runs when occurrence dates may move, when the location changed
        // for a rule that needs a place, or when inner events are placed from the event's hours.
        // Otherwise the instances are patched in place on the dates they already have.
        if (occurrenceDatesChanged(existing, updated) || skyMovedWithPlace(existing, updated) ||
            updated.innerEvents.any { it.innerAnchor.movesWithHost }) reloadWindow()
        else {
            loadedEvents = replaceEventInWindow(id, applied)
            // Variants are refreshed only in the patch branch.
            refreshVariantsOf(existing, updated)
        }
        // The listener fires only for events that were loaded, and it receives the update without
        // the preserved links, phones and tasks.
        if (existing != null) afterEventUpdated?.invoke(updated)
        afterEventsChanged?.invoke()
        // This runs only when the event existed in the repository, and it passes the stored
        // pre-edit copy.
        if (stored != null) editor.keepMovedDayOffItsOccurrence(stored, updated)
        // Not done while splitting.
        if (!splitting && stored != null) editor.promoteStrandedDayCopies(stored, updated)
    }

    /** Whether the edit may have moved occurrence dates: the rule, the start or the end
     *  changed, or the event wasn't loaded. */
    private fun occurrenceDatesChanged(existing: EventSeries?, updated: EventSeries): Boolean =
        existing == null ||
            existing.dslRule != updated.dslRule ||
            existing.startDate != updated.startDate ||
            endsDiffer(existing, updated)

    /** Whether the end date, the occurrence limit or the resolved end date changed. */
    private fun endsDiffer(existing: EventSeries, updated: EventSeries): Boolean =
        existing.endDate != updated.endDate ||
            existing.occurrenceLimit != updated.occurrenceLimit ||
            existing.resolvedEndDate != updated.resolvedEndDate

    /** The location changed and the rule needs a place, so occurrences must be recomputed. */
    private fun skyMovedWithPlace(existing: EventSeries?, updated: EventSeries): Boolean =
        existing != null &&
            existing.location != updated.location &&
            RuleFactory.needsPlace(updated.dslRule)

    /** For a selected event timed by its rule and occurring once a day, take over the
     *  tick its instance has in [freshEvents] on the selected date. */
    private fun followOpenOccurrence(freshEvents: Map<LocalDate, List<EventInstance>>) {
        val (event, at) = selectedOccurrence ?: return
        // Events that repeat within a day have no single tick to follow, so their selected time is
        // left alone.
        if (event.timesFromRule && !event.repeatsWithinDay) {
            // This stops when the event has no instance on the selected date.
            val instance = freshEvents[at.date]?.firstOrNull { it.id == event.id } ?: return
            val tick = instance.tick ?: return
            if (tick != at.time) {
                selectedOccurrence = OpenOccurrence(event, at.copy(time = tick))
            }
        }
    }

    private fun refreshVariantsOf(existing: EventSeries?, updated: EventSeries) {
        // Reload the variants linked before or after the edit and show them.
        val involved = (updated.variantEvents + (existing?.variantEvents ?: emptySet()))
            .mapTo(HashSet()) { it.id }
        // With no variants involved, the repository isn't queried.
        if (involved.isEmpty()) return
        val refreshed = repository.findRawEvents(involved).associateBy { it.id }
        loadedEvents = replaceEventsInWindow(refreshed)
        selectedOccurrence?.let { (open, at) ->
            refreshed[open.id]?.let { selectedOccurrence = OpenOccurrence(it, at) }
        }
    }

    /** Map a single event update back into the windowed events map. */
    private fun replaceEventInWindow(
        id: String,
        updated: EventSeries
    ): Map<LocalDate, List<EventInstance>> = replaceEventsInWindow(mapOf(id to updated))

    /** Map many event updates back into the windowed events map in one pass. */
    private fun replaceEventsInWindow(
        updates: Map<String, EventSeries>
    ): Map<LocalDate, List<EventInstance>> =
        loadedEvents.mapValues { (_, dayEvents) ->
            if (dayEvents.none { it.id in updates }) return@mapValues dayEvents
            dayEvents.map { instance ->
                updates[instance.id]?.let { instance.copy(event = it) } ?: instance
            }
        }

    /** Add [variant] to the base event's variants and save the base event. */
    private fun linkVariant(baseEventId: String, variant: EventSeries) {
        // A missing base event is silently ignored.
        val base = findRawEvent(baseEventId) ?: return
        base.addVariantEvent(variant)
        // This is saved directly, without the stored() check or any window refresh.
        repository.updateEvent(base.startDate, baseEventId, base)
    }

    /** Add [inner] to the outer event's inner events and save the outer event. */
    private fun linkInnerEvent(outerEventId: String, inner: EventSeries) {
        val outer = findRawEvent(outerEventId) ?: return
        outer.addInnerEvent(inner)
        repository.updateEvent(outer.startDate, outerEventId, outer)
    }

    /** Find a raw event held in the repository by ID, or null if missing. */
    fun findRawEvent(eventId: String): EventSeries? =
        repository.findRawEvents(setOf(eventId)).firstOrNull()

    /**
     * Plain var: read and written only while windowShowing is held.
     */
    private var windowReadShown = 0

    /**
     * Accepts the pending attach offer: the offered child is anchored inside its containing
     * event with [anchor]. The offer is cleared even when either event has disappeared
     * meanwhile.
     */
    fun acceptAttachOffer(anchor: InnerEventAnchor) {
        val offer = pendingAttachOffer ?: return
        // Cleared before the lookups so the early returns below still drop the offer.
        pendingAttachOffer = null
        val allEvents = repository.getAllRawEvents()
        val newHost = allEvents.find { it.id == offer.containing.host.id } ?: return
        val child = allEvents.find { it.id == offer.childId } ?: return
        val attached =
                child.copy(
                        innerAnchor = anchor,
                        innerAnchorOffsetDays =
                                offsetDaysFor(
                                        anchor,
                                        child.startDate,
                                        offer.containing.coversFrom,
                                        offer.containing.coversThrough,
                                ),
                        innerAnchorOffsetMinutes = offsetMinutesFor(anchor, child, newHost),
                )
        repository.upsertEvent(attached)
        newHost.addInnerEvent(attached)
        repository.upsertEvent(newHost)
        refreshEvents()
    }

    /**
     * The minutes between the child's time of day and the host's start ([InnerEventAnchor.FromStart])
     * or end ([InnerEventAnchor.FromEnd]); zero for [InnerEventAnchor.FixedDate].
     */
    private fun offsetMinutesFor(
            anchor: InnerEventAnchor,
            child: EventSeries,
            host: EventSeries
    ): Int {
        // Example: child at 10:30 is 630 and host at 9:00 is 540, so FromStart gives 90; with a
        // 120-minute host, FromEnd gives 540 + 120 - 630 = 30.
        val childMinutes = child.time.hour * 60 + child.time.minute
        val hostStart = host.time.hour * 60 + host.time.minute
        return when (anchor) {
            InnerEventAnchor.FixedDate -> 0
            // Offsets are clamped at zero.
            InnerEventAnchor.FromStart -> (childMinutes - hostStart).coerceAtLeast(0)

            InnerEventAnchor.FromEnd ->
                    (hostStart + host.duration.toTotalMinutes() - childMinutes).coerceAtLeast(0)
        }
    }

    /**
     * Recomputes the event-derived state: the events feed, the window and the copy
     * conflicts. Unlike [refreshEvents], the window load starts undispatched and the
     * conflicts are read inline.
     */
    internal fun refreshEventsBlocking() {
        resetEventsFeed()
        reloadWindow(undispatched = true)
        refreshConflicts()
        afterEventsChanged?.invoke()
    }

    /** Reloads everything event-derived after a background sync changed the events. */
    fun eventsChangedByBackgroundSync() = refreshEvents()

    internal fun refreshEvents() {
        resetEventsFeed()
        reloadWindow()
        reloadConflicts()
        eventsSearch.refresh()
        refreshCrossedOutInvites()
        afterEventsChanged?.invoke()
    }

    /** Rebuilds the copy-conflict map in the background. */
    private fun reloadConflicts() {
        // Only the newest load may publish its result.
        conflictLoadJob?.cancel()
        conflictLoadJob =
                scope.launch {
                    val conflicts = readConflicts()
                    // A job cancelled by a newer reload stops here, even if its read already
                    // finished.
                    ensureActive()
                    copyConflicts = conflicts
                }
    }

    /**
     * Rebuilds the copy-conflict map inline, cancelling any background load so it cannot
     * overwrite this result.
     */
    private fun refreshConflicts() {
        conflictLoadJob?.cancel()
        // Runs on the calling thread, so the map is current when this returns.
        copyConflicts = readConflicts()
    }

    private fun readConflicts(): Map<String, List<CopyConflict>> =
            repository.getConflicts().groupBy { it.eventId }

    internal fun reloadWindow(undispatched: Boolean = false) {
        if (undispatched) {
            // Starts undispatched so the load begins before this call returns.
            scope.launch(start = CoroutineStart.UNDISPATCHED) { loadAndShowWindow() }
            return
        }
        // Requests are counted and served in batches by whichever coroutine holds the
        // loader, instead of cancelling and restarting the read in flight.
        windowRequests.incrementAndGet()
        scope.launch { serveWindowRequests() }
    }

    /** Serves window requests until every one made so far is covered by a read. */
    private suspend fun serveWindowRequests() {
        // Re-checked after unlocking: a request that lost tryLock just after the holder's last
        // check would otherwise go unread.
        while (windowRequestsServed.get() != windowRequests.get()) {
            if (!windowLoader.tryLock()) {
                // The holder keeps reading until it has caught up with this request too.
                return
            }
            try {
                // Reads never overlap: only the holder of the loader reads the window.
                if (!loadUntilCaughtUp()) return
            } finally {
                windowLoader.unlock()
            }
        }
    }

    /**
     * Reads and shows the window until no new request arrived during the last read;
     * returns false if a read failed.
     */
    private suspend fun loadUntilCaughtUp(): Boolean {
        while (true) {
            val request = windowRequests.get()
            if (!loadAndShowWindow()) return false
            // Marks served only the count seen before the read began; requests that arrived during
            // it stay unserved.
            windowRequestsServed.set(request)
            // A request that arrived mid-read needs another read.
            if (windowRequests.get() == request) return true
        }
    }

    /** Reads the window and shows it; returns false if the read failed. */
    private suspend fun loadAndShowWindow(): Boolean {
        // Numbers are taken in start order, so a higher number means a read that started later.
        val readNumber = windowReads.incrementAndGet()
        // Taken before the read so showWindow can tell whether an in-place change landed meanwhile.
        val readChanges = windowChangesInPlace.get()
        val start = TimeSource.Monotonic.markNow()
        val window =
                try {
                    loadWindow().also {
                        Logger.debug(
                                LogTags.CALENDAR_STATE,
                                "Window read #${readNumber} of ${hashCode()}: read in " +
                                        "${start.elapsedNow().inWholeMilliseconds} ms",
                        )
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so it ends the coroutine instead of being counted
                    // as a window load failure.
                    throw e
                } catch (e: Throwable) {
                    onWindowLoadFailed(e)
                    return false
                }
        // A successful read resets the count of consecutive failures.
        windowLoadFailures.set(0)
        showWindow(readNumber, readChanges, window)
        return true
    }

    /**
     * Puts a finished read on screen unless a newer read is already shown or an in-place
     * change landed while it ran; in the latter case the window is read again.
     */
    private fun showWindow(
            readNumber: Int,
            readChangesInPlace: Int,
            window: Map<LocalDate, List<EventInstance>>
    ) {
        // Held across the check and the assignment together: two reads finishing back to
        // back must serialize, or both pass the check and the older one lands last.
        while (!windowShowing.compareAndSet(false, true)) {
            // Spin until the other read has finished showing.
        }
        // Read only while the flag is held, so the comparison below sees the number left by
        // whichever read finished showing last.
        val newerShown = windowReadShown
        val outcome =
                try {
                    when {
                        // Only data newer than what is shown may reach the screen.
                        readNumber < newerShown -> WindowOutcome.Older
                        // An in-place change landed during the read: drop it and read again.
                        windowChangesInPlace.get() != readChangesInPlace ->
                                WindowOutcome.OvertakenByEdit
                        else -> {
                            // Recorded before the screen update so a later older read is rejected
                            // even while this one is still being put on screen.
                            windowReadShown = readNumber
                            putOnScreen(window)
                            followOpenOccurrence(window)
                            WindowOutcome.Shown
                        }
                    }
                } finally {
                    // Released in finally so a throw from putOnScreen cannot leave every later
                    // showWindow spinning.
                    windowShowing.set(false)
                }
        logWindowOutcome(readNumber, outcome, newerShown, window)
        // Called after the flag is released: the new read counts as a fresh request and may itself
        // reach showWindow, which would spin forever if the flag were still set.
        if (outcome == WindowOutcome.OvertakenByEdit) reloadWindow()
    }

    private enum class WindowOutcome {
        Shown,
        Older,
        OvertakenByEdit,
    }

    private fun logWindowOutcome(
        read: Int,
        outcome: WindowOutcome,
        newerShown: Int,
        window: Map<LocalDate, List<EventInstance>>,
    ) {
        val which = "Window read #$read of ${hashCode()}"
        when (outcome) {
            WindowOutcome.Older ->
                Logger.debug(LogTags.CALENDAR_STATE, "$which: not shown, read #$newerShown is newer")
            WindowOutcome.OvertakenByEdit ->
                Logger.debug(LogTags.CALENDAR_STATE, "$which: not shown, an edit came first; reading again")
            WindowOutcome.Shown -> {
                val occurrenceCount = window.values.sumOf { it.size }
                Logger.debug(
                    LogTags.CALENDAR_STATE,
                    "$which shown: $occurrenceCount occurrences on ${window.size} days, " +
                        "${openedAt.elapsedNow().inWholeMilliseconds} ms after this calendar opened",
                )
            }
        }
    }

    private fun onWindowLoadFailed(failure: Throwable) {
        reportBackgroundFailure(failure)
        val attempt = windowLoadFailures.incrementAndGet()
        // The first three failures each start one retry; from the fourth on, failures are only
        // reported.
        if (attempt > 3) return
        scope.launch {
            reloadWindowAfterDelay(attempt)
        }
    }

    private fun resetEventsFeed() {
        feedResets.incrementAndGet()
        upcomingEventFeed = emptyList()
        pastEventFeed = emptyList()
        nextUpcomingLoadStart = today
        // The past scan ends the day before today, so today is only ever read by the upcoming
        // scan.
        nextPastLoadEnd = today - DatePeriod(days = 1)
        upcomingFeedLoading = false
        pastFeedLoading = false
        upcomingFeedSettled = false
        pastFeedSettled = false
    }

    internal fun visibleEventsFeed(isUpcoming: Boolean): List<EventInstance> =
        shownInFeed(eventsFeed(isUpcoming)).filter { matchesTagFilter(it) }

    private fun eventsFeed(isUpcoming: Boolean): List<EventInstance> {
        // Occurrences in the upcoming feed that have ended by now are shown at the head of the
        // past feed instead.
        val (stillAhead, endedToday) = upcomingEventFeed.partition { it.isUpcomingAt(currentTime) }
        return if (isUpcoming) stillAhead else endedToday + pastEventFeed
    }

    /**
     * None and ShowHidden keep every occurrence.
     */
    private fun matchesTagFilter(instance: EventInstance): Boolean = when (val filter = tagFilter) {
        is TagFilterState.None,
        is TagFilterState.ShowHidden,
        -> true
        is TagFilterState.SingleTag -> instance.event.hasTag(filter.tagId)
        is TagFilterState.MultipleTags -> filter.tagIds.any { instance.event.hasTag(it) }
    }

    // Past events are finite, so auto-loads stop once the scan reaches the
    // first event. Upcoming scanning never runs out.
    internal fun hasMoreEventWindowsToScan(isUpcoming: Boolean): Boolean {
        if (isUpcoming) return true
        // With no events at all there is nothing in the past to scan.
        val earliestStart = repository.getAllRawEvents().minOfOrNull { it.startDate } ?: return false
        return nextPastLoadEnd >= earliestStart
    }

    // Reads the next window of a feed: upcoming scans forward, past scans
    // backward. Returns how many occurrences the window added.
    internal suspend fun scanNextEventsFeedWindow(isUpcoming: Boolean): Int {
        // Each feed has its own lock, so an upcoming and a past scan can run at the same time.
        val feedLock = if (isUpcoming) upcomingFeedLock else pastFeedLock
        return feedLock.withLock {
            setFeedLoading(isUpcoming, true)
            try {
                if (isUpcoming) scanUpcomingEventsWindow() else scanPastEventsWindow()
            } finally {
                setFeedLoading(isUpcoming, false)
            }
        }
    }

    private suspend fun scanUpcomingEventsWindow(): Int {
        val resetsBefore = feedResets.get()
        val rangeStart = nextUpcomingLoadStart
        // The window is four months, inclusive: starting January 1 it ends April 30, and the next
        // window starts May 1.
        val rangeEnd = rangeStart + DatePeriod(months = 4) - DatePeriod(days = 1)
        // The next start moves on before the suspending read, so a later scan of this feed begins
        // after this window.
        nextUpcomingLoadStart = rangeEnd + DatePeriod(days = 1)

        val events = repository.getEvents(rangeStart, rangeEnd)
        val merged = mergeUpcomingFeed(attributed(events).flattenEventMap())
        // A feed reset during the read makes this window stale, so it is dropped.
        if (feedResets.get() != resetsBefore) return 0
        // Merging can leave the feed no longer than before, so the count is floored at zero below.
        val addedCount = merged.size - upcomingEventFeed.size
        upcomingEventFeed = merged
        return addedCount.coerceAtLeast(0)
    }

    /** Loads the four-month window of past events ending at [nextPastLoadEnd], moves
     * [nextPastLoadEnd] to the day before that window and merges its occurrences into
     * [pastEventFeed]. Returns how many occurrences the feed gained (never negative). */
    private suspend fun scanPastEventsWindow(): Int {
        val resetsBefore = feedResets.get()
        val end = nextPastLoadEnd
        // Subtracting four months and adding one day gives four whole months ending at end. An end
        // on the last day of a month yields a start on the first day of the month three months
        // earlier.
        val start = end.minus(DatePeriod(months = 4)) + DatePeriod(days = 1)
        // The next window ends the day before this one starts, so windows never overlap or leave a
        // gap.
        nextPastLoadEnd = start - DatePeriod(days = 1)
        val occurrences = attributed(repository.getEvents(start, end))
        val merged = mergePastFeed(occurrences.flattenEventMap())
        // A feed reset during the read makes this window stale, so it is dropped.
        if (feedResets.get() != resetsBefore) return 0
        // The merge drops entries dated today or later, so the feed can shrink; the clamp keeps
        // the count at zero or more.
        val gained = merged.size - pastEventFeed.size
        pastEventFeed = merged
        return gained.coerceAtLeast(0)
    }

    /**
     * distinctBy keeps the first entry for each key, so entries already in the feed win over new
     * ones. Ordering by date, then start time, then key gives a fixed order.
     */
    private fun mergeUpcomingFeed(occurrences: List<EventInstance>): List<EventInstance> =
        (upcomingEventFeed + occurrences)
            .filter { it.occurrenceDate >= today }
            .distinctBy { it.key }
            .sortedWith(
                compareBy<EventInstance> { it.occurrenceDate }
                    .thenBy { it.event.time }
                    .thenBy { it.key.eventId },
            )

    /**
     * Newest day comes first, but events within a day stay in ascending start time.
     */
    private fun mergePastFeed(occurrences: List<EventInstance>): List<EventInstance> =
        (pastEventFeed + occurrences)
            .filter { it.occurrenceDate < today }
            .distinctBy { it.key }
            .sortedWith(
                compareByDescending<EventInstance> { it.occurrenceDate }
                    .thenBy { it.event.time }
                    .thenBy { it.key.eventId },
            )

    /** Sets the loading flag of the upcoming feed when [isUpcoming], otherwise of the past feed. */
    private fun setFeedLoading(isUpcoming: Boolean, value: Boolean) {
        if (isUpcoming) upcomingFeedLoading = value else pastFeedLoading = value
    }
    private fun Map<LocalDate, List<EventInstance>>.flattenEventMap(): List<EventInstance> =
        values.flatten()

    /** Permission request used when OS calendar sync is turned on. */
    private fun enableOsCalendarSyncPermission(onResult: (Boolean) -> Unit) {
        // Always reports the permission as granted.
        onResult(true)
    }

    /**
     * Result of [enableOsCalendarSyncPermission]: a refusal turns the sync back off, also in the
     * repository, while a grant launches the sync and starts observing the OS calendar.
     */
    private fun enableOsCalendarSyncResult(granted: Boolean) {
        if (granted) {
            // The sync runs in the background, and the observer starts without waiting for it.
            scope.launch { importOsCalendarAndRefresh() }
            startOsCalendarObserver()
        } else {
            // The local flag and the stored setting are both cleared so they stay in agreement.
            osCalendarSyncEnabled = false
            repository.osSyncEnabled = false
        }
    }

    private fun markAccountNeedsReauth(accountId: String) {
        calendarAccounts.markNeedsReauth(accountId)
    }

    /**
     * Reaction to a storage write failure: reports the storage as full, then refreshes the
     * events synchronously.
     */
    private fun onStorageFull(action: String, cause: Throwable) {
        reportStorageFull(action, cause)
        refreshEventsBlocking()
    }

    /** Looks up the tag with [tagId] in [tagsById]; null if there is none. */
    private fun resumeDraftTag(tagsById: Map<String, EventTag>, tagId: String): EventTag? =
        tagsById[tagId]

    /**
     * Snapshot of a shift's rota-defining fields; [differsFrom] tells whether a shift no
     * longer matches it.
     */
    private data class RotaSnapshot(
        val dslRule: String,
        val startDate: LocalDate,
        val endDate: LocalDate?,
        val occurrenceLimit: Int?,
    ) {
        /**
         * Any single changed field counts, and two null end dates or limits are equal.
         */
        fun differsFrom(shift: EventSeries): Boolean =
            dslRule != shift.dslRule ||
            startDate != shift.startDate ||
            endDate != shift.endDate ||
            occurrenceLimit != shift.occurrenceLimit
    }

    /** An edit of the rota [shift] on the day [date]. */
    @StabilityInferred(parameters = 0)
    data class ShiftDayEdit(
        val shift: EventSeries,
        val date: LocalDate,
    )

    /** Offer to attach the event [childId] to the [containing] event. */
    @StabilityInferred(parameters = 0)
    data class PendingAttachOffer(val childId: String, val containing: ContainingEvent)

    // ─── Setup, as the setup wizard calls it ─────────────────────────────────────────────────

    /** Pins [location] as Home. */
    fun setHome(location: Location) = savedPlaces.setHome(location)

    /** Forgets Home. */
    fun clearHome() = savedPlaces.delete(SavedPlaces.HOME_ID)

    /** Weeks run Monday to Sunday (ISO), as [mondayOfCurrentWeek] and the month grid count them. */
    val startOfWeek: DayOfWeek get() = DayOfWeek.MONDAY

    /**
     * The events that look like birthdays, each with a colour picked to stand apart from the
     * background and from the colours events already use.
     */
    fun findBirthdayCandidates(theme: ThemeColourTransformer.Theme): List<BirthdayCandidate> {
        val allEvents = repository.getAllRawEvents()
        val background = Colour(if (theme == ThemeColourTransformer.Theme.DARK) darkSandColors.bg else lightSandColors.bg)
        return buildBirthdayCandidates(allEvents, background, allEvents.map { it.eventColour.colourForTheme(theme) })
    }

    /** Keeps the default alerts chosen in setup: the ticked options and the alerts made there. */
    suspend fun applyDefaultAlerts(selection: Set<String>, custom: List<AddAlertUiState>) {
        saveDefaultAlerts(this, repository.appEventDefaults.withSetupChoice(selection, custom.map { it.toDefaultAlert() }))
    }

    /**
     * Applies what setup chose: the region, the default tags ticked (tags made in setup were
     * added when made), and, when [createWorkEvent], a Work event tagged Work on [workDsl] from
     * [workStartTime] to [workEndTime] ([workEndDayOffset] days later). Setup is then complete and
     * the default alerts introduced.
     */
    @Suppress("UNUSED_PARAMETER")
    suspend fun applySetup(
        region: String,
        tagSelections: Map<String, Boolean>,
        customTags: List<String>,
        theme: ThemeColourTransformer.Theme,
        createWorkEvent: Boolean,
        workRecurrence: String,
        workDsl: String,
        workStartTime: LocalTime,
        workEndTime: LocalTime,
        workEndDayOffset: Int,
    ) {
        changeRegion(region)
        DEFAULT_TAGS.filter { tagSelections[it.name] == true }.forEach { tag ->
            val colour = Colour.fromHex(tag.hex) ?: return@forEach
            addTag(tag.name, colour, theme)
        }
        val workTag = tags.firstOrNull { it.name.equals(WORK_EVENT_NAME, ignoreCase = true) }
        if (createWorkEvent && workTag != null) {
            val startMinutes = workStartTime.hour * 60 + workStartTime.minute
            val endMinutes = workEndTime.hour * 60 + workEndTime.minute + workEndDayOffset * 24 * 60
            val minutes = endMinutes - startMinutes
            // An end not after the start falls back to an eight-hour shift.
            val duration = if (minutes > 0) "${minutes / 60}h${minutes % 60}m" else "8h0m"
            val colour = ThemeColourTransformer.createThemeColour(getDefaultColour(theme, repository), theme)
            addEvent(
                id = Uuid.generate(),
                title = WORK_EVENT_NAME,
                time = workStartTime,
                tags = listOf(workTag),
                date = today,
                dslRule = workDsl,
                duration = duration,
                eventColour = ColourLightDark(colour.lightModeColour, colour.darkModeColour),
                currentTheme = theme,
            )
        }
        repository.setupCompleted = true
        repository.defaultAlertsIntroduced = true
    }
}
