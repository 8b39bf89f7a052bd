package com.ralrazo.ui.screens.base_event

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboardManager
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.data.EventRepository
import com.ralrazo.data.RuleLoop
import com.ralrazo.data.UnseenReference
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventLink
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.models.OccurrenceKey
import com.ralrazo.models.PhoneNumber
import com.ralrazo.models.SharingMember
import com.ralrazo.models.canHaveTasks
import com.ralrazo.models.listsAsAPeerVariant
import com.ralrazo.models.repeatsMoreThanOnce
import com.ralrazo.models.units.Month
import com.ralrazo.models.visible
import com.ralrazo.notes.LocalEventNotesStore
import com.ralrazo.notes.NotesWatch
import com.ralrazo.notes.notesEvent
import com.ralrazo.save.LocalStorageFull
import com.ralrazo.sharing.LinkedInvites
import com.ralrazo.sharing.collectSharedEventReplies
import com.ralrazo.sharing.currentInviteAllowance
import com.ralrazo.sharing.inviteDatesAhead
import com.ralrazo.sharing.renewEventLinkOnOpen
import com.ralrazo.sharing.sharedEventFor
import com.ralrazo.ui.LocalAppEventDefaults
import com.ralrazo.ui.adaptive.LocalWindowTier
import com.ralrazo.ui.adaptive.WindowTier
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.components.ConfirmDeleteDialog
import com.ralrazo.ui.components.deleteFamilyOf
import com.ralrazo.ui.new_event.ExternalCalendarsOptions
import com.ralrazo.ui.screens.AddAlertUiState
import com.ralrazo.ui.screens.base_event.notes.rememberTagNotes
import com.ralrazo.ui.screens.base_event.tasks.rememberTasksUi
import com.ralrazo.ui.sheets.LocalSubPanelHost
import com.ralrazo.ui.sheets.SubPanelHostState
import com.example.cal.RuleOutput
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock

@Composable
fun EventDetailView(
    event: EventSeries,
    occurrence: LocalDate,
    tick: LocalTime? = null,
    dayTimes: List<EventInstance> = emptyList(),
    occurrenceInnerEvents: Set<EventInstance> = emptySet(),
    matchingDates: Set<LocalDate> = emptySet(),
    availableTags: List<EventTag> = emptyList(),
    onAddTag: (String, Colour) -> EventTag? = { _, _ -> null },
    baseEvent: EventSeries? = null,
    onEdit: (EventSeries) -> Unit,
    onLinksChange: (List<EventLink>) -> Unit = {},
    onPhoneNumbersChange: (List<PhoneNumber>) -> Unit = {},
    onEditOccurrence: (EventSeries) -> Unit = {},
    onSaveFromHereOnward: (RuleOutput, EventSeries) -> Unit = { _, _ -> },
    onDelete: () -> Unit,
    onDeleteKeepingVariants: () -> Unit = {},
    onDeleteOccurrence: (LocalDate) -> Unit = {},
    onOpenEditor: () -> Unit = {},
    onOpenEditorForOccurrence: () -> Unit = {},
    onAddVariant: () -> Unit = {},
    onOpenEvent: (EventInstance) -> Unit = {},
    onInnerEventClick: (EventInstance) -> Unit = {},
    onAddInnerEvent: () -> Unit = {},
    ruleToNL: (String, LocalDate) -> String = { rule, _ -> rule },
    resolveRuleForMonth: ((String, LocalDate, Month) -> Set<LocalDate>)? = null,
    onParseNl: (String) -> String? = { null },
    onExpandRule: (String, LocalDate, LocalDate) -> List<LocalDate> = { _, _, _ -> emptyList() },
    onValidateDsl: (String) -> Boolean = { true },
    findLoop: (EventSeries) -> RuleLoop? = { null },
    findStandingLoop: (EventSeries) -> RuleLoop? = { null },
    findUnseen: (EventSeries) -> List<UnseenReference> = { emptyList() },
    onClose: () -> Unit = {},
    onOpenDefaultAlerts: () -> Unit = {},
    onRedeemCode: () -> Unit = {},
    onOpenTag: (EventTag) -> Unit = {},
    /** Host for sub-panels; when null, this view uses a panel host of its own. */
    panelHost: SubPanelHostState? = null,
    sharingMembers: List<SharingMember> = emptyList(),
    declinedBy: Set<String> = emptySet(),
    onResend: (String) -> Unit = {},
    checkClash: suspend (SharingMember) -> String? = { null },
    inviteCopy: InviteCopyLook? = null,
    /** Source for the event's external-calendar options. */
    repository: EventRepository? = null,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current

    // The middle lambda drops the controller's leading EventSeries and reorders the rest into
    // onSaveFromHereOnward(at, edited). It is remembered on that callback so the controller gets
    // the same instance until the callback itself changes. The last argument is true only when
    // this view shows an invite copy.
    val controller = rememberEventDetailController(
        event, occurrence, tick, onEdit, onEditOccurrence, onOpenEditor, onOpenEditorForOccurrence,
        remember(onSaveFromHereOnward) {
            { _: EventSeries, at: RuleOutput, edited: EventSeries -> onSaveFromHereOnward(at, edited) }
        },
        inviteCopy != null,
    )

    // Reads controller.shownEvent on every call, so lambdas that capture this function see the
    // event as currently shown, with pending edits, rather than the event parameter from when they
    // were built.
    fun currentEvent(): EventSeries = controller.shownEvent

    DetailScreenHelpTopic("screen.event")

    val editState by controller::editState
    val currentAlerts by controller::currentAlerts
    val disabledDefaults by controller::disabledDefaults

    val appDefaults = LocalAppEventDefaults.current
    // The keys list ownerId itself, but defaultsFor only gets whether it is non-null. Every field
    // passed in must stay in the keys, or the defaults go stale.
    val eventDefaults = remember(appDefaults, event.kind, event.allDay, event.relation, event.tags, event.ownerId) {
        com.ralrazo.models.defaultsFor(
            appDefaults, event.kind, event.allDay, event.tags, event.relation,
            event.ownerId != null,
        )
    }

    var editingTitle by remember { mutableStateOf(false) }
    var editingRule by remember { mutableStateOf(false) }
    var showStartTimePicker by remember { mutableStateOf(false) }
    var showEndTimePicker by remember { mutableStateOf(false) }
    var showDatePicker by remember { mutableStateOf(false) }
    var pendingMove by remember { mutableStateOf<PendingMove?>(null) }
    var showDurationPicker by remember { mutableStateOf(false) }
    var showCalendarPreview by remember { mutableStateOf(false) }
    var showAddRemoveModal by remember { mutableStateOf(false) }
    var showAlarmScreen by remember { mutableStateOf(false) }
    var showInviteSheet by remember { mutableStateOf(false) }
    // Occurrence scope to invite someone to; null = whole series.
    var inviteSheetTarget by remember { mutableStateOf<CalendarEventOccurrenceRef?>(null) }
    var showInvitesScreen by remember { mutableStateOf(false) }

    var showGuestListSheet by remember { mutableStateOf(false) }

    var openPerson by remember { mutableStateOf<ResolvedParticipant?>(null) }

    // Captured once for this composition.
    val today = remember {
        // If the screen stays open past midnight, this keeps the earlier date, and so does
        // eventDatesAhead, which is not keyed on today.
        Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
    }
    val eventDatesAhead = remember(event.id, event.dslRule, event.startDate) {
        inviteDatesAhead(event, today)
    }

    // Rebuilt only when the event id changes. Later refreshes below replace it in place.
    var sharedEvent by remember(event.id) { mutableStateOf(sharedEventFor(event.id)) }
    var linkBusy by remember { mutableStateOf(false) }
    var linkError by remember { mutableStateOf<String?>(null) }
    var linkNotice by remember { mutableStateOf<String?>(null) }

    // A linked account has no invite allowance.
    var inviteAllowance by remember {
        // Read once per composition. A later change in linking state does not recompute it here.
        mutableStateOf(if (LinkedInvites.isLinked()) null else currentInviteAllowance())
    }
    var showInviteUpgrade by remember { mutableStateOf(false) }

    var showAnyoneSheet by remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()
    val linkScope = scope

    // The linkBusy flag drops a second call while a check is running. A null result keeps the
    // previous sharedEvent, and a failure only sets linkError. linkBusy is cleared in both cases
    // because runCatching does not rethrow.
    fun checkReplies() {
        if (linkBusy) return
        linkBusy = true
        linkError = null
        linkScope.launch {
            runCatching { collectSharedEventReplies(event.id) }
                .onSuccess { if (it != null) sharedEvent = it }
                .onFailure { linkError = it.message }
            linkBusy = false
        }
    }

    // Republishes on linking state changes.
    val linkedChanges by LinkedInvites.changes.collectAsState()
    var phoneRequests by remember(event.id) {
        mutableStateOf(LinkedInvites.requestsFor(event.id))
    }
    // Refreshes only while linked. If the shared event is gone, the invites screen is closed so it
    // never shows a null shared event.
    LaunchedEffect(event.id, linkedChanges) {
        if (LinkedInvites.isLinked()) {
            phoneRequests = LinkedInvites.requestsFor(event.id)
            sharedEvent = sharedEventFor(event.id)
            if (sharedEvent == null) showInvitesScreen = false
        }
    }
    // Clears the notice after 2.5 s. Assigning a different message restarts the wait, but
    // assigning an equal string does not.
    LaunchedEffect(linkNotice) {
        if (linkNotice != null) {
            delay(2_500)
            linkNotice = null
        }
    }
    val clipboard = LocalClipboardManager.current

    // Rebuilt when the title, duration, shown start or number of alerts changes. Otherwise edits
    // held in alarmState survive recomposition, including an alert change that keeps the count the
    // same.
    var alarmState by remember(event.id, event.title, currentAlerts.size, event.duration, controller.shownStart) {
        mutableStateOf(
            AddAlertUiState(
                eventTitle = event.title,
                alerts = currentAlerts,
                eventDuration = event.duration,
                eventStartDate = controller.shownStart,
                occurrence = occurrence,
            )
        )
    }

    val saveToSeries: (EventSeries) -> Unit = remember(controller) { { controller.saveToSeries(it) } }
    val onSave = remember(controller) { { e: EventSeries -> controller.save(e); Unit } }
    val currentTheme = LocalCalendarThemeMode.current
    val notesStore = LocalEventNotesStore.current
    val onStorageFull = LocalStorageFull.current
    val eventColor = event.eventColour.colourForTheme(currentTheme).asComposeColor()
    // Both reset to "" and 0 when the event or its title changes, and stay there until the notes
    // effect below loads them. With no notes store they never load.
    var descriptionText by remember(event.id, event.title) { mutableStateOf("") }
    var notesCount by remember(event.id, event.title) { mutableStateOf(0) }
    val tagNotes = rememberTagNotes(event.tags)
    val hasNotes = notesCount > 0 || tagNotes.isNotEmpty()
    var showDescriptionEditor by remember { mutableStateOf(false) }
    var showColourSheet by remember { mutableStateOf(false) }
    var showTagPicker by remember { mutableStateOf(false) }
    var confirmingDelete by remember { mutableStateOf(false) }

    if (confirmingDelete) {
        val repeats = event.repeatsMoreThanOnce
        val family = deleteFamilyOf(event, ruleToNL)
        // Deleting a single occurrence is offered only for events that repeat more than once.
        val onDeleteThisOccurrence: (() -> Unit)? = if (repeats) {
            { onDeleteOccurrence(occurrence); confirmingDelete = false }
        } else null
        // Keeping variants is offered only when the delete family has variants. Every action,
        // including cancel, closes the dialog.
        val onDeleteKeeping: (() -> Unit)? = if (family.variants.isEmpty()) null else {
            { onDeleteKeepingVariants(); confirmingDelete = false }
        }
        ConfirmDeleteDialog(
            event.title.ifBlank { "this event" },
            { onDelete(); confirmingDelete = false },
            { confirmingDelete = false },
            if (repeats) "This event repeats." else null,
            onDeleteThisOccurrence,
            if (repeats) formatOccurrenceShort(controller.shownAt) else null,
            family.variants,
            family.innerEvents,
            onDeleteKeeping,
            eventId = event.id,
            occurrence = occurrence,
        )
    }
    EventDetailScopePrompt(controller)
    EventDetailEditConfirmPrompt(controller)

    var showNotesSheet by remember { mutableStateOf(false) }
    var showLocationSheet by remember { mutableStateOf(false) }
    var currentLinks by remember(event.id, event.links) { mutableStateOf(event.links) }
    var currentPhoneNumbers by remember(event.id, event.phoneNumbers) { mutableStateOf(event.phoneNumbers) }
    // Tasks are keyed per occurrence: the date plus the optional tick, so two timed occurrences on
    // one day get separate task lists.
    val tasksUi = rememberTasksUi(
        event,
        OccurrenceKey(event.id, RuleOutput(occurrence, tick)),
        event.repeatsMoreThanOnce,
    )
    // An invite copy never takes tasks, whatever its kind allows.
    val takesTasks = event.kind.canHaveTasks && inviteCopy == null
    var linksStep by remember { mutableStateOf<LinksStep?>(null) }
    var phoneNumbersStep by remember { mutableStateOf<PhoneNumbersStep?>(null) }
    var showPeopleSheet by remember { mutableStateOf(false) }
    var pendingColour by remember { mutableStateOf<Colour?>(null) }
    var notesRefresh by remember { mutableStateOf(0) }
    var variantsExpanded by remember { mutableStateOf(false) }
    var innerExpanded by remember { mutableStateOf(false) }
    var showExternalCalendarsSheet by remember { mutableStateOf(false) }
    var exportRefresh by remember { mutableStateOf(0) }

    // Null while loading and always null without a repository. Incrementing exportRefresh reloads
    // it, and the lookup runs on Dispatchers.Default.
    val externalCalendars by produceState<ExternalCalendarsOptions?>(null, repository, event.id, exportRefresh) {
        value = repository?.let { repo ->
            withContext(Dispatchers.Default) { repo.externalCalendarsFor(event) }
        }
    }
    val notesRevision by NotesWatch.revision.collectAsState()

    LaunchedEffect(event.id, event.title) {
        // Blank-titled events are neither reported as opened nor loaded for notes below.
        if (event.title.isNotBlank()) {
            NotesWatch.opened(notesEvent(event))
        }
    }
    // Incrementing notesRefresh from the notes card or a new NotesWatch revision reloads the
    // notes.
    LaunchedEffect(event.id, event.title, occurrence, notesStore, notesRefresh, notesRevision) {
        val store = notesStore ?: return@LaunchedEffect
        if (event.title.isBlank()) return@LaunchedEffect
        withContext(Dispatchers.Default) {
            val notes = store.notesFor(notesEvent(event), occurrence)
            descriptionText = notes.description
            notesCount = notes.count
        }
    }
    // Refreshes replies, renews the link, then polls while an answer is still awaited.
    LaunchedEffect(sharedEvent?.eventId, sharedEvent?.withdrawnAt) {
        // Keyed on the shared event's id and withdrawnAt, so a withdrawal restarts this loop. If
        // the shared event becomes null, the loop ends.
        val shared = sharedEvent ?: return@LaunchedEffect
        runCatching { collectSharedEventReplies(event.id) }.getOrNull()?.let { sharedEvent = it }
        // Uses currentEvent() so the renewed link reflects the shown event, not the one captured
        // at launch.
        renewEventLinkOnOpen(currentEvent(), shared, ruleToNL, notesStore)?.let { sharedEvent = it }
        // Polls every 30 s while waitsOnAnAnswer holds. A failed fetch keeps the previous value
        // and the loop goes on.
        while (sharedEvent?.let { waitsOnAnAnswer(it) } == true) {
            delay(30_000)
            runCatching { collectSharedEventReplies(event.id) }.getOrNull()?.let { sharedEvent = it }
        }
    }
    // Each time the invites screen opens with a shared event, replies are checked. If a check is
    // already in flight, the call is ignored.
    LaunchedEffect(showInvitesScreen) {
        if (showInvitesScreen && sharedEvent != null) {
            checkReplies()
        }
    }

    val expanded = LocalWindowTier.current == WindowTier.Expanded
    // Tests only that rule text exists. The repeats value below uses repeatsMoreThanOnce, so the
    // two can differ for a rule with a single date.
    val isRecurring = event.dslRule.isNotEmpty()
    val repeatEditing = rememberRepeatEditing(
        remember(controller) { { currentEvent() } },
        { edited: EventSeries -> saveToSeries(edited) },
        findLoop, findStandingLoop, findUnseen,
    )
    EventDetailMovePrompt(controller, { repeatEditing.showRepeatSheet = true })

    val repeats = event.repeatsMoreThanOnce
    val peerVariants = event.variantEvents.filter { it.relation.listsAsAPeerVariant }
    // External calendars count only once loaded. While they are null this term is false.
    val hasOtherDetails = repeats ||
        currentAlerts.size > 0 ||
        !eventDefaults.isEmpty() ||
        currentLinks.visible.isNotEmpty() ||
        currentPhoneNumbers.isNotEmpty() ||
        (takesTasks && tasksUi.tasks.isNotEmpty()) ||
        event.location != null ||
        event.variantEvents.isNotEmpty() ||
        event.innerEvents.isNotEmpty() ||
        hasNotes ||
        baseEvent != null ||
        sharingMembers.isNotEmpty() ||
        sharedEvent != null ||
        externalCalendars?.isShared == true

    val titleBlock: @Composable () -> Unit = {
        EventDetailTitle(
            baseEvent, event, onOpenEvent, occurrence, eventColor, editState,
            editingTitle, { editingTitle = it }, repeatEditing, onSave, controller,
        )
    }
    val heroBlock: @Composable () -> Unit = {
        EventDetailHero(
            controller, event, inviteCopy, dayTimes, onOpenEvent, occurrence, onOpenEditor, colors, bodyFont,
            editState,
            { showDatePicker = true },
            { showStartTimePicker = true },
            { showEndTimePicker = true },
            { showDurationPicker = true },
        )
    }
    val linksCard: @Composable () -> Unit = {
        EventLinksCard(currentLinks, { linksStep = it })
    }
    val phoneNumbersCard: @Composable () -> Unit = {
        EventPhoneNumbersCard(currentPhoneNumbers, { phoneNumbersStep = it })
    }
    val alertsCard: @Composable () -> Unit = {
        EventAlertsCard(
            eventDefaults, onOpenDefaultAlerts, onOpenTag, currentAlerts, editState, disabledDefaults, event,
            controller, occurrence, alarmState, { alarmState = it }, { showAlarmScreen = true }, onSave,
        )
    }
    val tasksCard: @Composable () -> Unit = {
        EventTasksCard(takesTasks, tasksUi, editState)
    }
    val innerEventsCard: @Composable () -> Unit = {
        EventInnerEventsCard(event, occurrenceInnerEvents, occurrence, onAddInnerEvent, onInnerEventClick, editState)
    }
    val notesCard: @Composable () -> Unit = {
        EventNotesCard(notesStore, hasNotes, event, isRecurring, occurrence, tagNotes, onOpenTag, { notesRefresh++ })
    }
    val detailsBlock: @Composable (Boolean, Boolean) -> Unit = { wide, showAll ->
        EventDetailsSection(
            wide, showAll, hasOtherDetails, descriptionText, repeats, repeatEditing, event, occurrence, ruleToNL,
            tick, linksCard, phoneNumbersCard, alertsCard, tasksCard, sharingMembers, declinedBy, peerVariants,
            onAddVariant, onOpenEvent, baseEvent, innerEventsCard, notesCard,
            { showDescriptionEditor = true },
            { showLocationSheet = true },
            { showPeopleSheet = true },
            sharedEvent, inviteAllowance,
            { showInvitesScreen = true },
            externalCalendars,
            { showExternalCalendarsSheet = true },
        )
    }
    val tagsBlock: @Composable () -> Unit = {
        EventTagsRow(event, onSave, { showTagPicker = true })
    }
    val addDetailsBlock: @Composable (Int, Boolean) -> Unit = { columns, compact ->
        EventAddDetailsSection(
            columns, compact, inviteCopy, eventDefaults, hasNotes, event, eventColor,
            { showColourSheet = true },
            currentAlerts, controller, occurrence, alarmState, { alarmState = it },
            { showAlarmScreen = true },
            { showNotesSheet = true },
            currentLinks, { linksStep = it },
            currentPhoneNumbers, { phoneNumbersStep = it },
            onAddInnerEvent, repeats, takesTasks, tasksUi, peerVariants, descriptionText,
            { showDescriptionEditor = true },
            repeatEditing,
            { showLocationSheet = true },
            onAddVariant, sharedEvent, inviteAllowance,
            { showInviteUpgrade = true },
            { target -> inviteSheetTarget = target; showInviteSheet = true },
            externalCalendars,
            { showExternalCalendarsSheet = true },
        )
    }
    val occurrencesButton: @Composable () -> Unit = {
        EventOccurrencesButton(
            resolveRuleForMonth, colors,
            { showAddRemoveModal = true },
            { showCalendarPreview = true },
            bodyFont,
        )
    }
    val editDeleteRow: @Composable () -> Unit = {
        EventEditDeleteRow(controller, colors, bodyFont, { confirmingDelete = true })
    }

    val ownPanel = remember { SubPanelHostState() }
    // ownPanel is remembered even when panelHost is given, so switching panelHost between null and
    // a host keeps the panel state.
    val subPanel = panelHost ?: ownPanel
    // Sub-panels stack into the host only in the expanded layout.
    CompositionLocalProvider(LocalSubPanelHost provides (if (expanded) subPanel else null)) {
        EventDetailLayout(
            expanded, subPanel, colors, inviteCopy, event, onClose, heroBlock, occurrence, eventColor,
            resolveRuleForMonth, saveToSeries, matchingDates, onSave, controller, repository, linkScope, ruleToNL,
            notesStore, sharedEvent, { sharedEvent = it }, onRedeemCode, sharingMembers, declinedBy, onResend,
            checkClash, availableTags, repeatEditing, onAddTag, currentTheme, onStorageFull, descriptionText,
            alarmState, tasksUi, onParseNl, onValidateDsl, onExpandRule, tick, linksCard, phoneNumbersCard,
            alertsCard, innerEventsCard, notesCard, tagsBlock, addDetailsBlock, titleBlock, occurrencesButton,
            editDeleteRow, detailsBlock, clipboard, eventDatesAhead, today, linkNotice, phoneRequests, openPerson,
            currentLinks, onLinksChange, currentPhoneNumbers, onPhoneNumbersChange, currentAlerts, disabledDefaults,
        )
    }
}
