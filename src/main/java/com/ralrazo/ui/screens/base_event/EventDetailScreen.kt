package com.ralrazo.ui.screens.base_event

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import com.ralrazo.data.EventRepository
import com.ralrazo.data.RuleLoop
import com.ralrazo.data.UnseenReference
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventLink
import com.ralrazo.models.EventOwner
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.models.OccurrenceKey
import com.ralrazo.models.PhoneNumber
import com.ralrazo.models.SharingMember
import com.ralrazo.models.isVariant
import com.ralrazo.models.repeatsWithinDay
import com.ralrazo.models.units.Month
import com.ralrazo.sharing.OnYourCalendarStatus
import com.ralrazo.sharing.PartnerAnswer
import com.ralrazo.sharing.eventlink.ReceivedEvent
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.sheets.SubPanelHostState
import com.example.cal.RuleOutput
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboardManager
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.colourForTheme
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.models.canHaveTasks
import com.ralrazo.models.listsAsAPeerVariant
import com.ralrazo.models.repeatsMoreThanOnce
import com.ralrazo.models.visible
import com.ralrazo.notes.LocalEventNotesStore
import com.ralrazo.notes.NotesWatch
import com.ralrazo.notes.notesEvent
import com.ralrazo.ui.screens.base_event.notes.TagNoteGroup
import com.ralrazo.sharing.isNotePrivate
import com.ralrazo.sharing.eventlink.InviteNotes
import com.ralrazo.ui.screens.base_event.share.NoteChoice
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
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.components.ConfirmDeleteDialog
import com.ralrazo.ui.components.deleteFamilyOf
import com.ralrazo.ui.new_event.ExternalCalendarsOptions
import com.ralrazo.ui.screens.AddAlertUiState
import com.ralrazo.ui.screens.base_event.notes.rememberTagNotes
import com.ralrazo.ui.screens.base_event.tasks.rememberTasksUi
import com.ralrazo.ui.sheets.LocalSubPanelHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.ralrazo.models.EventAlert
import com.ralrazo.models.time
import com.ralrazo.models.withTags
import com.ralrazo.ui.screens.oneOffEditState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obnotor.composeapp.generated.resources.calendar_days
import obnotor.composeapp.generated.resources.mail_plus
import obnotor.composeapp.generated.resources.message_2
import obnotor.composeapp.generated.resources.Res
import com.ralrazo.data.location.Location
import com.ralrazo.notes.EventNotesStore
import com.ralrazo.sharing.toChoices
import com.ralrazo.sharing.eventlink.InviteAllowance
import com.ralrazo.sharing.eventlink.InviteChoices
import com.ralrazo.sharing.eventlink.SharedEvent
import com.ralrazo.ui.screens.base_event.add_details.GhostTile
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.painterResource
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.height
import com.ralrazo.sharing.PhoneRequest
import com.ralrazo.sharing.eventlink.AnyoneLink
import com.ralrazo.sharing.eventlink.GuestListBuilder
import com.ralrazo.sharing.eventlink.GuestListChoices
import com.ralrazo.sharing.eventlink.Invite
import com.ralrazo.sharing.eventlink.InviteDraft
import com.ralrazo.sharing.inviteWhenLine
import com.ralrazo.sharing.saveGuestListChoices
import com.ralrazo.sharing.shareGuestList
import com.ralrazo.ui.screens.base_event.share.InviteSheetTarget
import com.ralrazo.ui.screens.base_event.share.newInviteId
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.ui.new_event.TimeSync
import com.ralrazo.ui.screens.AddAlarmScreen
import com.ralrazo.ui.screens.applyOneOffEdit
import com.ralrazo.ui.screens.oneOffEditState
import com.ralrazo.ui.screens.applyToAlerts
import com.ralrazo.ui.screens.linksAfterSave
import com.ralrazo.ui.screens.numbersAfterSave
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.plus
import com.ralrazo.links.LinksStep
import com.ralrazo.phonenumbers.PhoneNumbersStep
import com.ralrazo.sharing.publishEventFromApp
import com.ralrazo.sharing.withdrawSharedEvent
import com.ralrazo.sharing.eventlink.InviteLimitException
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.ralrazo.help.helpTopic
import com.ralrazo.models.isDateSpan
import com.ralrazo.models.isSingleInstanceVariant
import com.ralrazo.sharing.cancelSharedEvent
import com.ralrazo.sharing.shareText
import com.ralrazo.ui.screens.base_event.alerts.alertSheetFor
import com.ralrazo.datatypes.TreeSet
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import com.ralrazo.models.spanEndDateFor
import androidx.compose.foundation.layout.Box
import com.ralrazo.links.LinksDetailCard
import com.ralrazo.models.EventDefaultAlerts
import com.ralrazo.phonenumbers.PhoneNumbersDetailCard
import com.ralrazo.ui.screens.base_event.alerts.AlertsDetailCard
import com.ralrazo.ui.screens.base_event.tasks.TasksDetailCard
import com.ralrazo.ui.screens.base_event.tasks.TasksUi
import com.ralrazo.notes.occurrenceFolder
import com.ralrazo.ui.screens.base_event.inner_events.InnerEventDaysCard
import com.ralrazo.ui.screens.base_event.inner_events.InnerEventsScheduleCard
import com.ralrazo.ui.screens.base_event.inner_events.scheduledInners
import com.ralrazo.ui.screens.base_event.notes.NotesDetailCard
import androidx.compose.runtime.State
import obnotor.composeapp.generated.resources.calendar_sync
import obnotor.composeapp.generated.resources.link_2
import obnotor.composeapp.generated.resources.users
import com.ralrazo.ui.screens.base_event.description.DescriptionPreviewCard
import com.ralrazo.ui.screens.base_event.location.LocationMapCard
import com.ralrazo.ui.screens.base_event.location.LocationValueRow
import com.ralrazo.ui.screens.base_event.share.inviteRowSummary
import com.ralrazo.ui.screens.base_event.variants.VariantFamilyCard
import com.ralrazo.ui.screens.base_event.variants.VariantsDetailCard
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import com.ralrazo.CalendarColors
import com.ralrazo.ui.adaptive.Button
import com.ralrazo.ui.adaptive.OutlinedButton
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import obnotor.composeapp.generated.resources.x
import obnotor.composeapp.generated.resources.bell
import obnotor.composeapp.generated.resources.notebook_pen
import obnotor.composeapp.generated.resources.repeat
import obnotor.composeapp.generated.resources.map_pin
import obnotor.composeapp.generated.resources.phone
import obnotor.composeapp.generated.resources.nested_squares
import obnotor.composeapp.generated.resources.copy
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontStyle
import com.ralrazo.data_classes.plusDuration
import com.ralrazo.ui.LocalTimePickerClock
import com.ralrazo.ui.adaptive.anchorsPicker
import com.ralrazo.ui.components.OutlineChip
import com.ralrazo.ui.new_event.SpanDateSection
import com.ralrazo.ui.new_event.formatClockDigits
import com.ralrazo.ui.new_event.otherClockFor
import com.ralrazo.ui.new_event.periodSuffixOrNull
import com.ralrazo.ui.new_event.zoneTagFor
import com.ralrazo.ui.screens.base_event.add_details.EventColourTile
import com.ralrazo.PlatformBackHandler
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.links.EventLinksPicker
import com.ralrazo.models.EventAudience
import com.ralrazo.phonenumbers.PhoneNumbersPicker
import com.ralrazo.sharing.eventlink.ShareOptions
import com.ralrazo.sharing.lastFromName
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.components.ColourPickerSheet
import com.ralrazo.ui.components.ConfirmHoursDialog
import com.ralrazo.ui.components.CopyConflictNotices
import com.ralrazo.ui.components.PartnerCalendarNotices
import com.ralrazo.ui.components.TagsPickerBottomSheet
import com.ralrazo.ui.components.calendar_preview.AddRemoveEventsModal
import com.ralrazo.ui.components.calendar_preview.CalendarHighlight
import com.ralrazo.ui.components.calendar_preview.CalendarPreviewModal
import com.ralrazo.ui.components.calendar_preview.rememberCalendarToday
import com.ralrazo.ui.components.date_picker.SingleDatePicker
import com.ralrazo.ui.components.inputs.DayOffsetMode
import com.ralrazo.ui.components.inputs.DurationPickerDialog
import com.ralrazo.ui.components.inputs.EventTimePickerDialog
import com.ralrazo.ui.components.notes.NewNoteSheetHost
import com.ralrazo.ui.new_event.ExternalCalendarsSheetHost
import com.ralrazo.ui.new_event.PeopleChoices
import com.ralrazo.ui.new_event.PeopleSheetHost
import com.ralrazo.ui.new_event.endDayOffset
import com.ralrazo.ui.screens.LocationSheetHost
import com.ralrazo.ui.screens.base_event.description.DescriptionEditSheet
import com.ralrazo.ui.screens.base_event.description.DescriptionFillPanel
import com.ralrazo.ui.screens.base_event.share.GuestListSheetHost
import com.ralrazo.ui.screens.base_event.share.InvitePeopleSheetHost
import com.ralrazo.ui.screens.base_event.share.InvitePersonSheetHost
import com.ralrazo.ui.screens.base_event.share.InviteUpgradeSheet
import com.ralrazo.ui.screens.base_event.share.InvitesScreen
import com.ralrazo.ui.screens.base_event.share.InvitesWorkspace
import com.ralrazo.ui.screens.base_event.tasks.TaskSheets
import com.ralrazo.ui.screens.calendar_view.formatEventTimeRange
import com.ralrazo.ui.sheets.AppBottomSheet
import com.ralrazo.ui.sheets.SubPanelOverlay
import androidx.compose.ui.text.TextStyle

/**
 * How often an open detail page re-checks for a partner reply.
 */
private const val OPEN_PAGE_REPLY_CHECK_MILLIS = 30_000L

/**
 * Screen wrapper for the Event Detail View.
 * Finds the event instance and routes it to the specialized detail view.
 *
 * @param eventId The id of the event to view.
 * @param occurrence The occurrence date being viewed.
 * @param events All events organized by date
 * @param onEdit Called when user clicks edit
 * @param onDelete Called when user clicks delete
 * @param onClose Called when user closes detail view
 */
@Composable
fun EventDetailScreen(
    eventId: String,
    /** The occurrence date being viewed. */
    occurrence: LocalDate,
    events: Map<LocalDate, List<EventInstance>>,
    /** Time of the viewed iteration; null when none is given. */
    tick: LocalTime? = null,
    availableTags: List<EventTag> = emptyList(),
    /** Add a tag from this page. */
    onAddTag: (name: String, colour: Colour) -> EventTag = { name, colour -> EventTag.fixed(name, name, colour) },
    /** Replaces the event being viewed. */
    onEdit: (EventSeries) -> Unit,
    /** Save links from this page. */
    onLinksChange: (String, List<EventLink>) -> Unit = { _, _ -> },
    /** Save attached phone numbers from this page. */
    onPhoneNumbersChange: (String, List<PhoneNumber>) -> Unit = { _, _ -> },
    /** Saves a per-occurrence edit. */
    onEditOccurrence: (base: EventSeries, occurrence: LocalDate, edited: EventSeries) -> Unit = { _, _, _ -> },
    /** Saves a from-this-date edit. */
    onEditFromHereOnward: (base: EventSeries, boundary: RuleOutput, edited: EventSeries) -> Unit = { _, _, _ -> },
    /** Delete the event. */
    onDelete: (eventId: String) -> Unit,
    /** Resolve an event by id when it isn't in [events]. */
    findEventById: (eventId: String) -> EventSeries? = { null },
    /** Delete just one event, leaving its variants in place. */
    onDeleteKeepingVariants: (eventId: String) -> Unit = {},
    /** Delete the occurrences from the given date. */
    onDeleteOccurrence: (eventId: String, occurrence: LocalDate) -> Unit = { _, _ -> },
    /** Mark one occurrence done/undone. */
    onSetCompleted: (eventId: String, occurrence: LocalDate, completed: Boolean) -> Unit = { _, _, _ -> },
    /** Open the event editor for this event. */
    onOpenEditor: (EventSeries) -> Unit,
    /** Open the editor for one date of the event. */
    onOpenEditorForOccurrence: (base: EventSeries, date: LocalDate) -> Unit = { _, _ -> },
    /** Open a blank variant derived from the given base. */
    onAddVariant: (base: EventSeries) -> Unit = {},
    onOpenEvent: (EventInstance) -> Unit = {},
    /** Tap one of this occurrence's inner events. */
    onInnerEventClick: (EventInstance) -> Unit = {},
    /** Add an inner event to the given event. */
    onAddInnerEvent: (EventSeries) -> Unit = {},
    /** Render a repeat rule as plain text. */
    ruleToNL: (rule: String, date: LocalDate) -> String? = { _, _ -> null },
    /** Resolve a repeat rule's dates within a month. */
    resolveRuleForMonth: ((rule: String, from: LocalDate, month: Month) -> Set<LocalDate>)? = null,
    /** Turns natural language into the rule DSL. */
    onParseNl: (nlInstruction: String) -> String? = { null },
    /** Dates of a repeat rule between two dates. */
    onExpandRule: (rule: String, from: LocalDate, until: LocalDate) -> List<LocalDate> = { _, _, _ -> emptyList() },
    /** Validate a raw DSL string. */
    onValidateDsl: (dsl: String) -> Boolean = { true },
    /** Resolves the reference loop for a repeat event, if any. */
    findLoop: (series: EventSeries) -> RuleLoop? = { null },
    /** Resolves the standing loop for a repeat event, if any. */
    findStandingLoop: (series: EventSeries) -> RuleLoop? = { null },
    /** Resolves the unseen references of a repeat event. */
    findUnseen: (series: EventSeries) -> List<UnseenReference> = { emptyList() },
    onClose: () -> Unit = {},
    /** Open the default-alerts settings. */
    onOpenDefaultAlerts: () -> Unit = {},
    /** Open the share-code redeem page. */
    onRedeemCode: () -> Unit = {},
    /** Open the tags page for one tag. */
    onOpenTag: (EventTag) -> Unit = {},
    /** The host's sub-panel host. */
    panelHost: SubPanelHostState? = null,
    /** The partner behind this event when it is theirs; null = it's yours. */
    owner: EventOwner? = null,
    /** Everyone the viewer shares with. */
    sharingMembers: List<SharingMember> = emptyList(),
    /** Who declined the event with the given id. */
    declinedBy: (String) -> Set<String> = { emptySet() },
    /** Resend the event to a member. */
    onResend: (String, String) -> Unit = { _, _ -> },
    /** Resolves whether the event is on the viewer's own calendar. */
    onYourCalendarStatus: (EventSeries) -> OnYourCalendarStatus? = { null },
    /** Whether the owner lets the viewer edit this event. */
    ownerLetsYouEdit: (EventSeries) -> Boolean = { false },
    /** Answer a partner's event. */
    onAnswerPartnerEvent: (EventSeries, PartnerAnswer) -> Unit = { _, _ -> },
    /** Checks whether this event clashes for a member; null = no clash. */
    checkClash: suspend (EventSeries, SharingMember) -> String? = { _, _ -> null },
    /** The viewed event's invite, or null. */
    inviteOf: (EventSeries) -> ReceivedEvent? = { null },
    inviteLook: @Composable (
        invite: ReceivedEvent,
        series: EventSeries,
        occurrence: LocalDate
    ) -> InviteCopyLook? = { _, _, _ -> null },
    repository: EventRepository? = null
) {
    // Find the event whose id matches on the viewed date, else anywhere in the loaded grid.
    val eventInstance =
        events[occurrence]?.firstOrNull { it.id == eventId }
            ?: events.values.flatten().firstOrNull { it.id == eventId }
    // Prefer the resolved instance's event; otherwise resolve `eventId` through the host.
    val event = eventInstance?.event ?: findEventById(eventId)

    // Neither the loaded grid nor findEventById knows this id, so there is no event to show. The
    // notice takes the page's place, and the return stops the rest of the function, which reads
    // event fields without null checks, from running.
    if (event == null) {
        // Log once per id that nothing was found, then show a dismissable notice.
        LaunchedEffect(eventId) {
            Logger.warning(
                LogTags.EVENT_DETAIL,
                "No event found for id '$eventId'; showing the notice",
                eventId = eventId
            )
        }
        // The notice is given onClose and nothing else, so closing is the only action left on this
        // page.
        UnresolvedEventNotice(onClose = onClose)
        return
    }

    // Other times of this event on the same day; only events repeating within a day have them.
    val sameDayTimes =
        if (!event.repeatsWithinDay) {
            // An event that does not repeat within a day has at most one time per date, so the
            // strip of the day's other times is left empty without scanning the grid.
            emptyList()
        } else {
            // Every instance of this id on the viewed date, the shown one included: an event with
            // three times on that day gives three entries. A date that is missing from the grid
            // gives an empty list.
            events[occurrence]?.filter { it.id == eventId } ?: emptyList()
        }

    // Every loaded date this same event occurs on.
    val eventDates = remember(eventId, events) {
        // A date is kept when any of its instances has this id. Only dates in the loaded grid can
        // appear, so occurrences beyond it are absent. The set is rebuilt only when the id or the
        // grid object changes, and it later becomes the highlighted dates of the calendar preview.
        events.entries
            .filter { (_, list) -> list.any { it.id == eventId } }
            .map { (date, _) -> date }
            .toSet()
    }

    // A variant's base series, from the loaded grid or else through the host.
    val baseEvent = remember(event.id, event.parentId, events) {
        // Null for any event that is not a variant, and for a variant whose parentId is null.
        val baseId = event.parentId
        // Both tests must pass. A series with a parentId for which isVariant() is false gets no
        // base, so it gets no variant breadcrumb, no family card and no base lookup.
        if (baseId != null && event.isVariant()) {
            // The loaded grid is searched first. findEventById is asked only when the base has no
            // instance there, and its default answers null.
            events.values.flatten().firstOrNull { it.id == baseId }?.event
                ?: findEventById(baseId)
        } else {
            null
        }
    }

    // Someone else's event opens in the partner view.
    val remoteOwner = owner
    // When an owner is given, none of the local editing, invite, notes or alert state below is
    // created. The partner view receives the event, its calendar status and its edit permission,
    // each resolved once for this composition, together with callbacks already bound to the event.
    if (remoteOwner != null) {
        // The partner view hands back a bare series when it opens another event, and the series is
        // wrapped into an instance on the viewed date before it reaches the host.
        PartnerEventDetailView(
            event = event,
            occurrence = occurrence,
            owner = remoteOwner,
            ruleToNL = ruleToNL,
            onClose = onClose,
            onYourCalendarStatus = onYourCalendarStatus(event),
            ownerLetsYouEdit = ownerLetsYouEdit(event),
            onAnswerPartnerEvent = { answer -> onAnswerPartnerEvent(event, answer) },
            baseEvent = baseEvent,
            onOpenEvent = { series -> onOpenEvent(EventInstance(series, occurrence)) },
            resolveRuleForMonth = resolveRuleForMonth
        )
        return
    }

    // The invite on this event, resolved once per event and grid.
    val invite = remember(event.id, events) { inviteOf(event) }

    // The currently shown day's record: its completion drives the checkbox, its inner
    // events the chip list.
    val shownKey =
        OccurrenceKey(eventId, RuleOutput(occurrence, tick))
    // A record is picked only when its key equals this one, time included. On a day that holds
    // several times of the event, the tick therefore decides whose completion flag and inner
    // events are shown.
    val shownInstance = events[occurrence]?.firstOrNull { it.key == shownKey }
    // A missing record, such as when the viewed date is not in the grid, reads as not completed
    // and as having no inner events.
    val isCompleted = shownInstance?.isCompleted ?: false
    val shownInnerEvents: Set<EventInstance> = shownInstance?.innerEvents ?: emptySet()

    // Route by kind: deadlines and reminders have their own views, everything else the
    // shared detail view.
    when (event.kind) {
        // Callbacks that need the id or the occurrence are bound to them here, so the
        // kind-specific views report only an edited series, a completion flag or a date.
        CalendarItemKind.Deadline -> {
            DeadlineDetailView(
                event = event,
                occurrence = occurrence,
                tick = tick,
                sameDayTimes = sameDayTimes,
                eventDates = eventDates,
                availableTags = availableTags,
                onAddTag = onAddTag,
                baseEvent = baseEvent,
                isCompleted = isCompleted,
                onSetCompleted = { completed ->
                    onSetCompleted(
                        eventId,
                        occurrence,
                        completed
                    )
                },
                onEdit = onEdit,
                onEditOccurrence = { edited -> onEditOccurrence(event, occurrence, edited) },
                onEditFromHereOnward = { boundary, edited -> onEditFromHereOnward(event, boundary, edited) },
                onDelete = { onDelete(eventId) },
                onDeleteOccurrence = { date -> onDeleteOccurrence(eventId, date) },
                onOpenEditor = { onOpenEditor(event) },
                onOpenEditorForOccurrence = { onOpenEditorForOccurrence(event, occurrence) },
                onOpenEvent = onOpenEvent,
                ruleToNL = ruleToNL,
                resolveRuleForMonth = resolveRuleForMonth,
                onParseNl = onParseNl,
                onExpandRule = onExpandRule,
                onValidateDsl = onValidateDsl,
                findLoop = findLoop,
                findStandingLoop = findStandingLoop,
                findUnseen = findUnseen,
                onClose = onClose,
                onLinksChange = { links -> onLinksChange(eventId, links) }
            )
        }
        CalendarItemKind.Reminder -> {
            ReminderDetailView(
                event = event,
                occurrence = occurrence,
                tick = tick,
                sameDayTimes = sameDayTimes,
                eventDates = eventDates,
                availableTags = availableTags,
                onAddTag = onAddTag,
                baseEvent = baseEvent,
                isCompleted = isCompleted,
                onSetCompleted = { completed ->
                    onSetCompleted(
                        eventId,
                        occurrence,
                        completed
                    )
                },
                onEdit = onEdit,
                onEditOccurrence = { edited -> onEditOccurrence(event, occurrence, edited) },
                onEditFromHereOnward = { boundary, edited -> onEditFromHereOnward(event, boundary, edited) },
                onDelete = { onDelete(eventId) },
                onDeleteOccurrence = { date -> onDeleteOccurrence(eventId, date) },
                onOpenEditor = { onOpenEditor(event) },
                onOpenEditorForOccurrence = { onOpenEditorForOccurrence(event, occurrence) },
                onOpenEvent = onOpenEvent,
                ruleToNL = ruleToNL,
                resolveRuleForMonth = resolveRuleForMonth,
                onParseNl = onParseNl,
                onExpandRule = onExpandRule,
                onValidateDsl = onValidateDsl,
                findLoop = findLoop,
                findStandingLoop = findStandingLoop,
                findUnseen = findUnseen,
                onClose = onClose
            )
        }
        else -> {
            // A variant's page lists no sharing members, so its PEOPLE row is hidden and its
            // people sheet starts empty. The base event keeps the full list.
            val shownSharingMembers = if (event.isVariant()) emptyList() else sharingMembers
            // Resolved once here and passed on as a set, so the view below never asks the host for
            // it again.
            val declined = declinedBy(event.id)
            // The look is computed only when inviteOf found an invite. A non-null look switches
            // EventDetailView to its invite-copy layout, hides the Change Date chip, keeps the
            // time and duration pickers from opening, and turns tasks off.
            val invitePaint = invite?.let { inviteLook(it, event, occurrence) }
            // ruleToNL is wrapped so that a rule the host cannot phrase falls back to its raw
            // text. EventDetailView and the cards it feeds therefore never receive a null rule
            // description.
            EventDetailView(
                event = event,
                occurrence = occurrence,
                tick = tick,
                dayTimes = sameDayTimes,
                occurrenceInnerEvents = shownInnerEvents,
                matchingDates = eventDates,
                availableTags = availableTags,
                onAddTag = onAddTag,
                baseEvent = baseEvent,
                onEdit = onEdit,
                onLinksChange = { links -> onLinksChange(eventId, links) },
                onPhoneNumbersChange = { numbers -> onPhoneNumbersChange(eventId, numbers) },
                onEditOccurrence = { edited -> onEditOccurrence(event, occurrence, edited) },
                onSaveFromHereOnward = { boundary, edited -> onEditFromHereOnward(event, boundary, edited) },
                onDelete = { onDelete(eventId) },
                onDeleteKeepingVariants = { onDeleteKeepingVariants(eventId) },
                onDeleteOccurrence = { date -> onDeleteOccurrence(eventId, date) },
                onOpenEditor = { onOpenEditor(event) },
                onOpenEditorForOccurrence = { onOpenEditorForOccurrence(event, occurrence) },
                onAddVariant = { onAddVariant(event) },
                onOpenEvent = onOpenEvent,
                onInnerEventClick = onInnerEventClick,
                onAddInnerEvent = { onAddInnerEvent(event) },
                ruleToNL = { rule, date -> ruleToNL(rule, date) ?: rule },
                resolveRuleForMonth = resolveRuleForMonth,
                onParseNl = onParseNl,
                onExpandRule = onExpandRule,
                onValidateDsl = onValidateDsl,
                findLoop = findLoop,
                findStandingLoop = findStandingLoop,
                findUnseen = findUnseen,
                onClose = onClose,
                onOpenDefaultAlerts = onOpenDefaultAlerts,
                onRedeemCode = onRedeemCode,
                onOpenTag = onOpenTag,
                panelHost = panelHost,
                sharingMembers = shownSharingMembers,
                declinedBy = declined,
                onResend = { member -> onResend(event.id, member) },
                checkClash = { member -> checkClash(event, member) },
                inviteCopy = invitePaint,
                repository = repository
            )
        }
    }
}

/**
 * Holds the state of one event page and builds its blocks. The controller carries the edited
 * fields, the current alerts and the disabled defaults. Each sheet, picker and link flag is a
 * remembered MutableState that is passed down as the holder, not as its value, so
 * EventDetailContent and the helpers can both read and close it. The blocks are built here as
 * composable lambdas over that state and handed to EventDetailContent, which decides where each
 * one goes for the window size.
 */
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

    // The adapter ignores the base series the controller passes first, because
    // onSaveFromHereOnward is already bound to the base by EventDetailScreen. Remembering the
    // adapter on that callback gives the controller the same lambda until the callback itself
    // changes. The last argument marks this page as an invite copy.
    val controller = rememberEventDetailController(
        event, occurrence, tick, onEdit, onEditOccurrence, onOpenEditor, onOpenEditorForOccurrence,
        remember(onSaveFromHereOnward) {
            { _: EventSeries, at: RuleOutput, edited: EventSeries -> onSaveFromHereOnward(at, edited) }
        },
        inviteCopy != null,
    )

    // Reads go through the controller. Code that runs later, such as a coroutine or a picker
    // callback, therefore gets the controller's event at that moment instead of the event argument
    // of this composition.
    fun currentEvent(): EventSeries = controller.currentEvent()

    DetailScreenHelpTopic("screen.event")

    // Read-only views of the controller's properties. The helpers further down write to the same
    // properties through the controller they are handed, and these names pick up the new values on
    // the next read.
    val editState by controller::editState
    val currentAlerts by controller::currentAlerts
    val disabledDefaults by controller::disabledDefaults

    val appDefaults = LocalAppEventDefaults.current
    // The key list covers the fields defaultsFor reads, plus the owner id, whose presence is
    // passed on as a flag, so an edit to any other field reuses the cached result. An empty result
    // hides the defaults part of the alerts card and, when the event has no alerts of its own,
    // lets the Alerts tile appear.
    val eventDefaults = remember(appDefaults, event.kind, event.allDay, event.relation, event.tags, event.ownerId) {
        com.ralrazo.models.defaultsFor(
            appDefaults, event.kind, event.allDay, event.tags, event.relation,
            event.ownerId != null,
        )
    }

    // Kept as a holder because the title block both reads it and sets it: a double tap turns it on
    // and finishTitleEdit turns it off.
    val editingTitleState = remember { mutableStateOf(false) }

    var editingTitle by editingTitleState
    var editingRule by remember { mutableStateOf(false) }
    val showStartTimePickerState = remember { mutableStateOf(false) }
    var showStartTimePicker by showStartTimePickerState
    val showEndTimePickerState = remember { mutableStateOf(false) }
    var showEndTimePicker by showEndTimePickerState
    val showDatePickerState = remember { mutableStateOf(false) }
    var showDatePicker by showDatePickerState
    // A day chosen in the date picker waits here until the hours dialog in EventDetailContent
    // confirms or cancels the move. Null means no move is pending, and picking the viewed date
    // again never sets it.
    val pendingMoveState = remember { mutableStateOf<LocalDate?>(null) }
    var pendingMove by pendingMoveState
    val showDurationPickerState = remember { mutableStateOf(false) }
    var showDurationPicker by showDurationPickerState
    val showCalendarPreviewState = remember { mutableStateOf(false) }
    var showCalendarPreview by showCalendarPreviewState
    val showAddRemoveModalState = remember { mutableStateOf(false) }
    var showAddRemoveModal by showAddRemoveModalState
    val showAlarmScreenState = remember { mutableStateOf(false) }
    var showAlarmScreen by showAlarmScreenState
    val showInviteSheetState = remember { mutableStateOf(false) }
    var showInviteSheet by showInviteSheetState
    // Occurrence scope to invite someone to; null = whole series.
    val inviteSheetTargetState = remember { mutableStateOf<InviteSheetTarget?>(null) }
    var inviteSheetTarget by inviteSheetTargetState
    // Opened after a successful publish and from the INVITES row. It is closed again whenever the
    // shared record is found to be gone, because the screen is composed only while a record
    // exists.
    val showInvitesScreenState = remember { mutableStateOf(false) }
    var showInvitesScreen by showInvitesScreenState

    // Opened from the invites screen. The guest-list sheet is composed only while that screen
    // shows a shared event, so setting this flag alone opens nothing.
    val showGuestListSheetState = remember { mutableStateOf(false) }

    var showGuestListSheet by showGuestListSheetState

    // The invite whose person sheet is open, or null for none. Updating or removing a person
    // clears it before the invites are republished.
    val openPersonState = remember { mutableStateOf<Invite?>(null) }

    var openPerson by openPersonState

    // Captured once for this composition.
    val today = remember {
        Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
    }
    // Recomputed when the id, rule or start date changes. today stays at the date read on the
    // first composition, so a page left open past midnight keeps listing dates from the earlier
    // day.
    val eventDatesAhead = remember(event.id, event.dslRule, event.startDate) {
        inviteDatesAhead(event, today)
    }

    // Keyed on the id, so opening another event reads that event's shared record. Within one
    // event, publishing, reply checks, withdrawal and cancelling write into this holder instead of
    // reading it again.
    val sharedEventState = remember(event.id) { mutableStateOf(sharedEventFor(event.id)) }
    var sharedEvent by sharedEventState
    // Set while a publish, reply check, withdrawal or cancel is running. While it is set,
    // checkReplies returns early and the invite sheet refuses to close.
    val linkBusyState = remember { mutableStateOf(false) }
    var linkBusy by linkBusyState
    // Message shown on the invite sheet and the invites screen. A publish or reply check clears it
    // before it starts, so an old error does not outlive a retry.
    val linkErrorState = remember { mutableStateOf<String?>(null) }
    var linkError by linkErrorState
    // Short confirmation shown on the invites screen after a share or copy. The effect further
    // down clears it 2.5 seconds after it is set.
    val linkNoticeState = remember { mutableStateOf<String?>(null) }
    var linkNotice by linkNoticeState

    // A linked account has no invite allowance.
    val inviteAllowanceState = remember {
        mutableStateOf(if (LinkedInvites.isLinked) null else currentInviteAllowance())
    }
    var inviteAllowance by inviteAllowanceState
    // Shown instead of the invite sheet when the allowance's limit is zero. Its redeem action
    // closes it and opens the host's redeem page.
    val showInviteUpgradeState = remember { mutableStateOf(false) }
    var showInviteUpgrade by showInviteUpgradeState

    // Raised through makeAnyoneLink, which does nothing while the event is unshared. The sheet is
    // composed only while a shared record exists, so this flag alone opens nothing.
    val showAnyoneSheetState = remember { mutableStateOf(false) }

    var showAnyoneSheet by showAnyoneSheetState

    // Cancelled when this view leaves composition, which also cancels any publish, reply check or
    // poll launched on it.
    val scope = rememberCoroutineScope()
    // The same scope, under the name the link helpers take.
    val linkScope = scope

    // Starts one reply fetch unless one is already running. The busy flag is set before launch, so
    // a second call in the same frame returns at once. A null result keeps the current record, and
    // a failure shows the exception's message. The flag is cleared after either outcome.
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
    // Read once per event id. After that it changes only through the effect below, and only on a
    // linked install.
    val phoneRequestsState = remember(event.id) {
        mutableStateOf(LinkedInvites.requestsFor(event.id))
    }
    var phoneRequests by phoneRequestsState
    // Runs on the first composition and each time the linking state emits a new value. On an
    // unlinked install it changes nothing. On a linked one it re-reads the number requests and the
    // shared record, and closes the invites screen when the record is gone.
    LaunchedEffect(event.id, linkedChanges) {
        if (LinkedInvites.isLinked) {
            phoneRequests = LinkedInvites.requestsFor(event.id)
            sharedEvent = sharedEventFor(event.id)
            if (sharedEvent == null) showInvitesScreen = false
        }
    }
    // Each new non-null notice is cleared 2.5 seconds later. A different notice set during the
    // wait cancels this run, and the wait starts again for the new text.
    LaunchedEffect(linkNotice) {
        if (linkNotice != null) {
            delay(2_500)
            linkNotice = null
        }
    }
    // Passed down for copyInvite, which puts an invite's link URL on it.
    val clipboard = LocalClipboardManager.current

    // Rebuilt when the title, the number of alerts, the duration or the shown start changes.
    // Changing an alert's content while keeping the count does not rebuild it. openAlarm and the
    // Alerts tile overwrite the value before the alarm screen opens anyway.
    val alarmStateState = remember(event.id, event.title, currentAlerts.size, event.duration, controller.shownStart) {
        mutableStateOf(
            alertSheetFor(null, event.title, currentAlerts, event.duration, controller.shownStart, occurrence)
        )
    }
    var alarmState by alarmStateState

    // Remembered per controller, so the add/remove modal and the repeat editor get the same lambda
    // across recompositions.
    val saveToSeries: (EventSeries) -> Unit = remember(controller) { { controller.saveToSeries(it) } }
    // Drops whatever controller.save returns so that it fits the (EventSeries) -> Unit shape the
    // blocks expect. The title, tags, alerts card and sheets in EventDetailContent save through
    // it.
    val onSave = remember(controller) { { e: EventSeries -> controller.save(e); Unit } }
    val currentTheme = LocalCalendarThemeMode.current
    val notesStore = LocalEventNotesStore.current
    val onStorageFull = LocalStorageFull.current
    // Resolved for the current theme on each composition. The title divider, the colour tile and
    // several sheets use it.
    val eventColor = event.eventColour.colourForTheme(currentTheme).asComposeColor()
    // Reset to empty when the id or the title changes, then filled by the notes load below. A
    // rename therefore shows no description until that load returns.
    val descriptionTextState = remember(event.id, event.title) { mutableStateOf("") }
    var descriptionText by descriptionTextState
    // Reset together with the description and filled by the same load. It feeds hasNotes, which
    // decides between the notes card and the Notes tile.
    var notesCount by remember(event.id, event.title) { mutableStateOf(0) }
    val tagNotes = rememberTagNotes(event.tags)
    // Notes count as present when the event has notes of its own or any of its tags carries a
    // notes group. When present, the notes card shows and the Notes tile is left out.
    val hasNotes = notesCount > 0 || tagNotes.isNotEmpty()
    val showDescriptionEditorState = remember { mutableStateOf(false) }
    var showDescriptionEditor by showDescriptionEditorState
    val showColourSheetState = remember { mutableStateOf(false) }
    var showColourSheet by showColourSheetState
    val showTagPickerState = remember { mutableStateOf(false) }
    var showTagPicker by showTagPickerState
    var confirmingDelete by remember { mutableStateOf(false) }

    // The dialog is composed only while confirmingDelete is true. The Delete button in the
    // edit/delete row sets the flag and nothing else.
    if (confirmingDelete) {
        // A series that repeats more than once gets the extra 'only this occurrence' choice, a
        // note that it repeats, and the label of the shown occurrence.
        val repeats = event.repeatsMoreThanOnce
        // The family lists the variants and inner events that the dialog shows as going with the
        // delete.
        val family = deleteFamilyOf(event, ruleToNL)
        // A one-off event passes null for this choice, so it gets no separate occurrence action.
        val onDeleteThisOccurrence: (() -> Unit)? = if (repeats) {
            { onDeleteOccurrence(occurrence); confirmingDelete = false }
        } else null
        // Keeping the variants is offered only when the family has at least one variant; with
        // none, this choice is null.
        val onDeleteKeeping: (() -> Unit)? = if (family.variants.isEmpty()) null else {
            { onDeleteKeepingVariants(); confirmingDelete = false }
        }
        // Each action, cancel included, closes the dialog by clearing confirmingDelete after its
        // handler runs. A blank title is shown as 'this event', and the occurrence label comes
        // from the controller's shown time instead of the bare date.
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
    // Both prompts take only the controller, so what they ask and when they show comes from its
    // state.
    EventDetailScopePrompt(controller)
    EventDetailEditConfirmPrompt(controller)

    val showNotesSheetState = remember { mutableStateOf(false) }

    var showNotesSheet by showNotesSheetState
    val showLocationSheetState = remember { mutableStateOf(false) }
    var showLocationSheet by showLocationSheetState
    // Keyed on the event's links, so a saved change that comes back in a new event value replaces
    // the local copy. Until then the holder keeps whatever the alarm screen wrote into it.
    val currentLinksState = remember(event.id, event.links) { mutableStateOf(event.links) }
    var currentLinks by currentLinksState
    // Works the same as the links holder, keyed on the event's phone numbers.
    val currentPhoneNumbersState = remember(event.id, event.phoneNumbers) { mutableStateOf(event.phoneNumbers) }
    var currentPhoneNumbers by currentPhoneNumbersState
    // The key includes the tick, so on a day with several times of the event each time passes its
    // own key. The last argument says whether the series repeats.
    val tasksUi = rememberTasksUi(
        event,
        OccurrenceKey(event.id, RuleOutput(occurrence, tick)),
        event.repeatsMoreThanOnce,
    )
    // Invite copies never take tasks, whatever the kind allows. This hides both the tasks card and
    // the Tasks tile.
    val takesTasks = event.kind.canHaveTasks && inviteCopy == null
    // A non-null step means the links picker is open, and null closes it.
    val linksStepState = remember { mutableStateOf<LinksStep?>(null) }
    var linksStep by linksStepState
    val phoneNumbersStepState = remember { mutableStateOf<PhoneNumbersStep?>(null) }
    var phoneNumbersStep by phoneNumbersStepState
    val showPeopleSheetState = remember { mutableStateOf(false) }
    var showPeopleSheet by showPeopleSheetState
    // The colour being tried in the colour sheet. Null means the sheet shows the event's own
    // colour for the current theme.
    val pendingColourState = remember { mutableStateOf<Colour?>(null) }
    var pendingColour by pendingColourState
    // Incremented when the notes card reports a change and when the new-note sheet is dismissed.
    // It is a key of the notes load, so each increment reads the description and count again.
    val notesRefreshState = remember { mutableStateOf(0) }
    var notesRefresh by notesRefreshState
    var variantsExpanded by remember { mutableStateOf(false) }
    var innerExpanded by remember { mutableStateOf(false) }
    // Opened from the External Calendar tile or row. The sheet also needs a repository and loaded
    // options, or nothing is composed.
    val showExternalCalendarsSheetState = remember { mutableStateOf(false) }
    var showExternalCalendarsSheet by showExternalCalendarsSheetState
    // Bumped by onExportPicked after new choices are filed. That restarts the producer below,
    // which reloads the options.
    val exportRefreshState = remember { mutableStateOf(0) }
    var exportRefresh by exportRefreshState

    // Null while loading, without a repository, and with no calendar to pick. Incrementing
    // exportRefresh reloads it, and the lookup runs on Dispatchers.Default.
    val externalCalendarsState = produceState<ExternalCalendarsOptions?>(null, repository, event.id, exportRefresh) {
        value = repository?.let { repo ->
            withContext(Dispatchers.Default) { loadExternalCalendarsOptions(repo, event) }
        }
    }
    val externalCalendars by externalCalendarsState
    // Each new revision value is a key of the notes load below and triggers another read of the
    // description and count.
    val notesRevision by NotesWatch.revision.collectAsState()

    // Registers the event with NotesWatch once per id and title. A blank title is skipped, as it
    // is in the notes load.
    LaunchedEffect(event.id, event.title) {
        if (event.title.isNotBlank()) {
            NotesWatch.opened(notesEvent(event))
        }
    }
    LaunchedEffect(event.id, event.title, occurrence, notesStore, notesRefresh, notesRevision) {
        // With no store there are no notes: the description and count keep the values they were
        // reset to.
        val store = notesStore ?: return@LaunchedEffect
        // A blank title loads nothing, so an untitled event shows no description and a count of
        // zero.
        if (event.title.isBlank()) return@LaunchedEffect
        // Published after the scan returns, so a load cancelled by a newer one never writes.
        val notes = withContext(Dispatchers.Default) { store.notesFor(notesEvent(event), occurrence) }
        // The description and count are written together from one scan result.
        descriptionText = notes.description
        notesCount = notes.count
    }
    // Refreshes replies, renews the link, then polls while an answer is still awaited.
    LaunchedEffect(sharedEvent?.eventId, sharedEvent?.endedAt) {
        // The keys are only the shared id and the end time, so the record updates written inside
        // this effect do not restart it. A record with a new id, a new end time or no record at
        // all does restart it, and a null record ends it at once.
        val shared = sharedEvent ?: return@LaunchedEffect
        // A failed reply fetch is ignored here. The renew step below still runs with the record
        // read at the start of this effect.
        runCatching { collectSharedEventReplies(event.id) }.getOrNull()?.let { sharedEvent = it }
        // The link is renewed from the controller's current event. A null result leaves the record
        // as it is.
        renewEventLinkOnOpen(currentEvent(), shared, ruleToNL, notesStore)?.let { sharedEvent = it }
        // The loop stops once the record no longer waits on an answer or becomes null. A failed
        // fetch keeps the old record, so the loop tries again after the next interval. Leaving the
        // page cancels it through the effect's scope.
        while (sharedEvent?.let { waitsOnAnAnswer(it) } == true) {
            delay(OPEN_PAGE_REPLY_CHECK_MILLIS)
            runCatching { collectSharedEventReplies(event.id) }.getOrNull()?.let { sharedEvent = it }
        }
    }
    // Opening the invites screen for a shared event fetches replies once. Closing the screen
    // starts nothing.
    LaunchedEffect(showInvitesScreen) {
        if (showInvitesScreen && sharedEvent != null) {
            checkReplies()
        }
    }

    // Expanded windows get the two-pane card and host sub-panels; every other tier gets the phone
    // page.
    val expanded = LocalWindowTier.current == WindowTier.Expanded
    // A non-empty rule marks the event as recurring for the notes card. This is a separate test
    // from repeatsMoreThanOnce, which decides the repeats card, the Repeat tile and the delete
    // dialog's choices.
    val isRecurring = event.dslRule.isNotEmpty()
    // The repeat editor reads the event through the controller each time it needs it and saves
    // through saveToSeries.
    val repeatEditing = rememberRepeatEditing(
        remember(controller) { { currentEvent() } },
        { edited: EventSeries -> saveToSeries(edited) },
        findLoop, findStandingLoop, findUnseen,
    )
    // Besides the controller, the move prompt gets a way to open the repeat sheet.
    EventDetailMovePrompt(controller, { repeatEditing.showRepeatSheet = true })

    val repeats = event.repeatsMoreThanOnce
    // Only variants whose relation lists as a peer count here. Other variants neither fill the
    // VARIANTS card nor hide the Variants tile.
    val peerVariants = event.variantEvents.filter { it.relation.listsAsAPeerVariant }
    // True when any detail card would have content. When it is false and no description is shown,
    // the DETAILS block is left out entirely. The external calendars count only after they have
    // loaded and report a shared calendar.
    val hasOtherDetails = repeats ||
        currentAlerts.size > 0 ||
        !eventDefaults.isEmpty() ||
        currentLinks.visible.isNotEmpty() ||
        currentPhoneNumbers.isNotEmpty() ||
        (takesTasks && tasksUi.showing.isNotEmpty()) ||
        event.location != null ||
        event.variantEvents.isNotEmpty() ||
        event.innerEvents.isNotEmpty() ||
        hasNotes ||
        baseEvent != null ||
        sharingMembers.isNotEmpty() ||
        sharedEvent != null ||
        externalCalendars?.isShared == true

    // Each block is a composable lambda that closes over this function's state. EventDetailContent
    // places it, so the same block can sit in different spots on the phone page and in the wide
    // card.
    val titleBlock: @Composable () -> Unit = {
        EventDetailTitleBlock(
            baseEvent, event, occurrence, eventColor, controller, editingTitleState, controller, onOpenEvent,
            repeatEditing, onSave,
        )
    }
    // The hero only raises flags. The pickers themselves are composed in EventDetailContent, which
    // reads the same flags.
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
    // The links and phone-number cards get a setter for their picker step, which their manage
    // action uses to open the picker at its list step.
    val linksCard: @Composable () -> Unit = {
        EventLinksCard(currentLinks, { linksStep = it })
    }
    val phoneNumbersCard: @Composable () -> Unit = {
        EventPhoneNumbersCard(currentPhoneNumbers, { phoneNumbersStep = it })
    }
    // The controller fills several parameters at once, because it carries the alerts, the edit
    // state and the disabled defaults. The alarm holders let the card open the alarm screen
    // already seeded.
    val alertsCard: @Composable () -> Unit = {
        AlertsSection(
            event, controller, occurrence, controller, controller, eventDefaults, controller, alarmStateState,
            showAlarmScreenState, onSave, onOpenDefaultAlerts, onOpenTag,
        )
    }
    val tasksCard: @Composable () -> Unit = {
        EventTasksCard(takesTasks, tasksUi, controller)
    }
    // The inner-events card reads the start time and duration from the controller's edit state, so
    // its schedule follows unsaved time changes.
    val innerEventsCard: @Composable () -> Unit = {
        EventInnerEventsCard(event, occurrenceInnerEvents, occurrence, onAddInnerEvent, onInnerEventClick, controller)
    }
    // The notes card's change callback bumps notesRefresh, which makes the notes load run again.
    val notesCard: @Composable () -> Unit = {
        EventNotesCard(notesStore, hasNotes, event, isRecurring, occurrence, tagNotes, onOpenTag, { notesRefresh++ })
    }
    // The two flags choose the description preview and the location's form. EventDetailContent
    // passes (true, false) on the phone page and (false, true) in the wide card, where the
    // description has its own panel.
    val detailsBlock: @Composable (Boolean, Boolean) -> Unit = { wide, showAll ->
        EventDetailsSection(
            wide, showAll, hasOtherDetails, descriptionTextState, repeats, repeatEditing, event, occurrence, ruleToNL,
            tick, linksCard, phoneNumbersCard, alertsCard, tasksCard, sharingMembers, declinedBy, peerVariants,
            onAddVariant, onOpenEvent, baseEvent, innerEventsCard, notesCard,
            showDescriptionEditorState,
            showLocationSheetState,
            showPeopleSheetState,
            sharedEventState,
            { refreshAllowance(inviteAllowanceState) },
            showInvitesScreenState,
            externalCalendarsState,
            showExternalCalendarsSheetState,
        )
    }
    // Tags are saved through onSave; the + Tag chip only raises the picker flag.
    val tagsBlock: @Composable () -> Unit = {
        EventTagsRow(event, onSave, { showTagPicker = true })
    }
    // Called with 3 columns on the phone page and in the invite copy, and with 4 in the wide card.
    // The compact flag narrows the gaps between tiles.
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
    // The button opens the add/remove modal when the host gave a month resolver, and the read-only
    // calendar preview otherwise.
    val occurrencesButton: @Composable () -> Unit = {
        EventOccurrencesButton(
            resolveRuleForMonth, colors,
            { showAddRemoveModal = true },
            { showCalendarPreview = true },
            bodyFont,
        )
    }
    // Delete only sets confirmingDelete; the dialog at the top of this function does the deleting.
    val editDeleteRow: @Composable () -> Unit = {
        EventEditDeleteRow(controller, colors, bodyFont, { confirmingDelete = true })
    }

    // Remembered whether or not panelHost is given, and used only while panelHost is null.
    val ownPanel = remember { SubPanelHostState() }
    // The host's panel wins when there is one, so panels opened here stack with the host's own.
    val subPanel = panelHost ?: ownPanel
    // Sub-panels stack into the host only in the expanded layout.
    CompositionLocalProvider(LocalSubPanelHost provides (if (expanded) subPanel else null)) {
        // Holders are passed instead of values, so the sheets inside can close themselves and the
        // link helpers can store results without going back through this function.
        EventDetailContent(
            expanded = expanded, subPanel = subPanel, colors = colors, inviteCopy = inviteCopy, event = event,
            onClose = onClose, heroBlock = heroBlock, occurrence = occurrence, eventColor = eventColor,
            resolveRuleForMonth = resolveRuleForMonth, saveToSeries = saveToSeries, matchingDates = matchingDates,
            onEdit = onSave, controller = controller, repository = repository, linkScope = linkScope,
            ruleToNL = ruleToNL, notesStore = notesStore, sharedEventState = sharedEventState,
            onRedeemCode = onRedeemCode, sharingMembers = sharingMembers, declinedBy = declinedBy,
            onResend = onResend, checkClash = checkClash, availableTags = availableTags,
            repeatEditing = repeatEditing, onAddTag = onAddTag, currentTheme = currentTheme,
            onStorageFull = onStorageFull, descriptionTextState = descriptionTextState,
            alarmStateHolder = alarmStateState, tasksUi = tasksUi, onParseNl = onParseNl,
            onValidateDsl = onValidateDsl, onExpandRule = onExpandRule, tick = tick, linksCard = linksCard,
            phoneNumbersCard = phoneNumbersCard, alertsCard = alertsCard, innerEventsCard = innerEventsCard,
            notesCard = notesCard, tagsBlock = tagsBlock, addDetailsBlock = addDetailsBlock, titleBlock = titleBlock,
            occurrencesButton = occurrencesButton, editDeleteRow = editDeleteRow,
            showDescriptionEditorState = showDescriptionEditorState, detailsBlock = detailsBlock,
            showDatePickerState = showDatePickerState, pendingMoveState = pendingMoveState,
            editStateDelegate = controller, showStartTimePickerState = showStartTimePickerState,
            showEndTimePickerState = showEndTimePickerState, showDurationPickerState = showDurationPickerState,
            showAddRemoveModalState = showAddRemoveModalState, showCalendarPreviewState = showCalendarPreviewState,
            showLocationSheetState = showLocationSheetState,
            showExternalCalendarsSheetState = showExternalCalendarsSheetState,
            externalCalendarsState = externalCalendarsState, exportRefreshState = exportRefreshState,
            showInviteSheetState = showInviteSheetState, linkBusyState = linkBusyState,
            linkErrorState = linkErrorState, inviteSheetTargetState = inviteSheetTargetState,
            inviteAllowanceState = inviteAllowanceState, showInvitesScreenState = showInvitesScreenState,
            showInviteUpgradeState = showInviteUpgradeState, showAnyoneSheetState = showAnyoneSheetState,
            showPeopleSheetState = showPeopleSheetState, showTagPickerState = showTagPickerState,
            showColourSheetState = showColourSheetState, pendingColourState = pendingColourState,
            showNotesSheetState = showNotesSheetState, notesRefreshState = notesRefreshState,
            linksStepState = linksStepState, currentLinksState = currentLinksState, onLinksChange = onLinksChange,
            phoneNumbersStepState = phoneNumbersStepState, currentPhoneNumbersState = currentPhoneNumbersState,
            onPhoneNumbersChange = onPhoneNumbersChange, clipboard = clipboard, eventDatesAhead = eventDatesAhead,
            today = today, linkNoticeState = linkNoticeState, phoneRequestsState = phoneRequestsState,
            openPersonState = openPersonState, showGuestListSheetState = showGuestListSheetState,
            showAlarmScreenState = showAlarmScreenState, currentAlertsDelegate = controller,
            disabledDefaultsDelegate = controller,
        )
    }
}

// Restarts EventDetailScreen with the same arguments when its scope recomposes.
@Composable
private fun recomposeEventDetailScreenFirst(
    eventId: String,
    occurrence: LocalDate,
    events: Map<LocalDate, List<EventInstance>>,
    tick: LocalTime?,
    availableTags: List<EventTag>,
    onAddTag: (String, Colour) -> EventTag,
    onEdit: (EventSeries) -> Unit,
    onLinksChange: (String, List<EventLink>) -> Unit,
    onPhoneNumbersChange: (String, List<PhoneNumber>) -> Unit,
    onEditOccurrence: (EventSeries, LocalDate, EventSeries) -> Unit,
    onEditFromHereOnward: (EventSeries, RuleOutput, EventSeries) -> Unit,
    onDelete: (String) -> Unit,
    findEventById: (String) -> EventSeries?,
    onDeleteKeepingVariants: (String) -> Unit,
    onDeleteOccurrence: (String, LocalDate) -> Unit,
    onSetCompleted: (String, LocalDate, Boolean) -> Unit,
    onOpenEditor: (EventSeries) -> Unit,
    onOpenEditorForOccurrence: (EventSeries, LocalDate) -> Unit,
    onAddVariant: (EventSeries) -> Unit,
    onOpenEvent: (EventInstance) -> Unit,
    onInnerEventClick: (EventInstance) -> Unit,
    onAddInnerEvent: (EventSeries) -> Unit,
    ruleToNL: (String, LocalDate) -> String?,
    resolveRuleForMonth: ((String, LocalDate, Month) -> Set<LocalDate>)?,
    onParseNl: (String) -> String?,
    onExpandRule: (String, LocalDate, LocalDate) -> List<LocalDate>,
    onValidateDsl: (String) -> Boolean,
    findLoop: (EventSeries) -> RuleLoop?,
    findStandingLoop: (EventSeries) -> RuleLoop?,
    findUnseen: (EventSeries) -> List<UnseenReference>,
    onClose: () -> Unit,
    onOpenDefaultAlerts: () -> Unit,
    onRedeemCode: () -> Unit,
    onOpenTag: (EventTag) -> Unit,
    panelHost: SubPanelHostState?,
    owner: EventOwner?,
    sharingMembers: List<SharingMember>,
    declinedBy: (String) -> Set<String>,
    onResend: (String, String) -> Unit,
    onYourCalendarStatus: (EventSeries) -> OnYourCalendarStatus?,
    ownerLetsYouEdit: (EventSeries) -> Boolean,
    onAnswerPartnerEvent: (EventSeries, PartnerAnswer) -> Unit,
    checkClash: suspend (EventSeries, SharingMember) -> String?,
    inviteOf: (EventSeries) -> ReceivedEvent?,
    inviteLook: @Composable (ReceivedEvent, EventSeries, LocalDate) -> InviteCopyLook?,
    repository: EventRepository?,
    changed: Int,
    changed1: Int,
    changed2: Int,
    changed3: Int,
    changed4: Int,
    default: Int,
    default1: Int,
    composer: Composer,
    force: Int
) {
    // The flag words and default masks stay with this restart; the composer and the call's own
    // flags are supplied by the Compose compiler.
    EventDetailScreen(
        eventId = eventId,
        occurrence = occurrence,
        events = events,
        tick = tick,
        availableTags = availableTags,
        onAddTag = onAddTag,
        onEdit = onEdit,
        onLinksChange = onLinksChange,
        onPhoneNumbersChange = onPhoneNumbersChange,
        onEditOccurrence = onEditOccurrence,
        onEditFromHereOnward = onEditFromHereOnward,
        onDelete = onDelete,
        findEventById = findEventById,
        onDeleteKeepingVariants = onDeleteKeepingVariants,
        onDeleteOccurrence = onDeleteOccurrence,
        onSetCompleted = onSetCompleted,
        onOpenEditor = onOpenEditor,
        onOpenEditorForOccurrence = onOpenEditorForOccurrence,
        onAddVariant = onAddVariant,
        onOpenEvent = onOpenEvent,
        onInnerEventClick = onInnerEventClick,
        onAddInnerEvent = onAddInnerEvent,
        ruleToNL = ruleToNL,
        resolveRuleForMonth = resolveRuleForMonth,
        onParseNl = onParseNl,
        onExpandRule = onExpandRule,
        onValidateDsl = onValidateDsl,
        findLoop = findLoop,
        findStandingLoop = findStandingLoop,
        findUnseen = findUnseen,
        onClose = onClose,
        onOpenDefaultAlerts = onOpenDefaultAlerts,
        onRedeemCode = onRedeemCode,
        onOpenTag = onOpenTag,
        panelHost = panelHost,
        owner = owner,
        sharingMembers = sharingMembers,
        declinedBy = declinedBy,
        onResend = onResend,
        onYourCalendarStatus = onYourCalendarStatus,
        ownerLetsYouEdit = ownerLetsYouEdit,
        onAnswerPartnerEvent = onAnswerPartnerEvent,
        checkClash = checkClash,
        inviteOf = inviteOf,
        inviteLook = inviteLook,
        repository = repository,
    )
}

// Restarts EventDetailScreen with the same arguments when its scope recomposes.
@Composable
private fun recomposeEventDetailScreenSecond(
    eventId: String,
    occurrence: LocalDate,
    events: Map<LocalDate, List<EventInstance>>,
    tick: LocalTime?,
    availableTags: List<EventTag>,
    onAddTag: (String, Colour) -> EventTag,
    onEdit: (EventSeries) -> Unit,
    onLinksChange: (String, List<EventLink>) -> Unit,
    onPhoneNumbersChange: (String, List<PhoneNumber>) -> Unit,
    onEditOccurrence: (EventSeries, LocalDate, EventSeries) -> Unit,
    onEditFromHereOnward: (EventSeries, RuleOutput, EventSeries) -> Unit,
    onDelete: (String) -> Unit,
    findEventById: (String) -> EventSeries?,
    onDeleteKeepingVariants: (String) -> Unit,
    onDeleteOccurrence: (String, LocalDate) -> Unit,
    onSetCompleted: (String, LocalDate, Boolean) -> Unit,
    onOpenEditor: (EventSeries) -> Unit,
    onOpenEditorForOccurrence: (EventSeries, LocalDate) -> Unit,
    onAddVariant: (EventSeries) -> Unit,
    onOpenEvent: (EventInstance) -> Unit,
    onInnerEventClick: (EventInstance) -> Unit,
    onAddInnerEvent: (EventSeries) -> Unit,
    ruleToNL: (String, LocalDate) -> String?,
    resolveRuleForMonth: ((String, LocalDate, Month) -> Set<LocalDate>)?,
    onParseNl: (String) -> String?,
    onExpandRule: (String, LocalDate, LocalDate) -> List<LocalDate>,
    onValidateDsl: (String) -> Boolean,
    findLoop: (EventSeries) -> RuleLoop?,
    findStandingLoop: (EventSeries) -> RuleLoop?,
    findUnseen: (EventSeries) -> List<UnseenReference>,
    onClose: () -> Unit,
    onOpenDefaultAlerts: () -> Unit,
    onRedeemCode: () -> Unit,
    onOpenTag: (EventTag) -> Unit,
    panelHost: SubPanelHostState?,
    owner: EventOwner?,
    sharingMembers: List<SharingMember>,
    declinedBy: (String) -> Set<String>,
    onResend: (String, String) -> Unit,
    onYourCalendarStatus: (EventSeries) -> OnYourCalendarStatus?,
    ownerLetsYouEdit: (EventSeries) -> Boolean,
    onAnswerPartnerEvent: (EventSeries, PartnerAnswer) -> Unit,
    checkClash: suspend (EventSeries, SharingMember) -> String?,
    inviteOf: (EventSeries) -> ReceivedEvent?,
    inviteLook: @Composable (ReceivedEvent, EventSeries, LocalDate) -> InviteCopyLook?,
    repository: EventRepository?,
    changed: Int,
    changed1: Int,
    changed2: Int,
    changed3: Int,
    changed4: Int,
    default: Int,
    default1: Int,
    composer: Composer,
    force: Int
) {
    // Forwards each named argument unchanged. The flag words, masks, composer and force are not
    // passed on, and since every parameter of EventDetailScreen is given, none of its defaults
    // applies here.
    EventDetailScreen(
        eventId = eventId,
        occurrence = occurrence,
        events = events,
        tick = tick,
        availableTags = availableTags,
        onAddTag = onAddTag,
        onEdit = onEdit,
        onLinksChange = onLinksChange,
        onPhoneNumbersChange = onPhoneNumbersChange,
        onEditOccurrence = onEditOccurrence,
        onEditFromHereOnward = onEditFromHereOnward,
        onDelete = onDelete,
        findEventById = findEventById,
        onDeleteKeepingVariants = onDeleteKeepingVariants,
        onDeleteOccurrence = onDeleteOccurrence,
        onSetCompleted = onSetCompleted,
        onOpenEditor = onOpenEditor,
        onOpenEditorForOccurrence = onOpenEditorForOccurrence,
        onAddVariant = onAddVariant,
        onOpenEvent = onOpenEvent,
        onInnerEventClick = onInnerEventClick,
        onAddInnerEvent = onAddInnerEvent,
        ruleToNL = ruleToNL,
        resolveRuleForMonth = resolveRuleForMonth,
        onParseNl = onParseNl,
        onExpandRule = onExpandRule,
        onValidateDsl = onValidateDsl,
        findLoop = findLoop,
        findStandingLoop = findStandingLoop,
        findUnseen = findUnseen,
        onClose = onClose,
        onOpenDefaultAlerts = onOpenDefaultAlerts,
        onRedeemCode = onRedeemCode,
        onOpenTag = onOpenTag,
        panelHost = panelHost,
        owner = owner,
        sharingMembers = sharingMembers,
        declinedBy = declinedBy,
        onResend = onResend,
        onYourCalendarStatus = onYourCalendarStatus,
        ownerLetsYouEdit = ownerLetsYouEdit,
        onAnswerPartnerEvent = onAnswerPartnerEvent,
        checkClash = checkClash,
        inviteOf = inviteOf,
        inviteLook = inviteLook,
        repository = repository,
    )
}

// Restarts EventDetailScreen with the same arguments when its scope recomposes.
@Composable
private fun recomposeEventDetailScreenThird(
    eventId: String,
    occurrence: LocalDate,
    events: Map<LocalDate, List<EventInstance>>,
    tick: LocalTime?,
    availableTags: List<EventTag>,
    onAddTag: (String, Colour) -> EventTag,
    onEdit: (EventSeries) -> Unit,
    onLinksChange: (String, List<EventLink>) -> Unit,
    onPhoneNumbersChange: (String, List<PhoneNumber>) -> Unit,
    onEditOccurrence: (EventSeries, LocalDate, EventSeries) -> Unit,
    onEditFromHereOnward: (EventSeries, RuleOutput, EventSeries) -> Unit,
    onDelete: (String) -> Unit,
    findEventById: (String) -> EventSeries?,
    onDeleteKeepingVariants: (String) -> Unit,
    onDeleteOccurrence: (String, LocalDate) -> Unit,
    onSetCompleted: (String, LocalDate, Boolean) -> Unit,
    onOpenEditor: (EventSeries) -> Unit,
    onOpenEditorForOccurrence: (EventSeries, LocalDate) -> Unit,
    onAddVariant: (EventSeries) -> Unit,
    onOpenEvent: (EventInstance) -> Unit,
    onInnerEventClick: (EventInstance) -> Unit,
    onAddInnerEvent: (EventSeries) -> Unit,
    ruleToNL: (String, LocalDate) -> String?,
    resolveRuleForMonth: ((String, LocalDate, Month) -> Set<LocalDate>)?,
    onParseNl: (String) -> String?,
    onExpandRule: (String, LocalDate, LocalDate) -> List<LocalDate>,
    onValidateDsl: (String) -> Boolean,
    findLoop: (EventSeries) -> RuleLoop?,
    findStandingLoop: (EventSeries) -> RuleLoop?,
    findUnseen: (EventSeries) -> List<UnseenReference>,
    onClose: () -> Unit,
    onOpenDefaultAlerts: () -> Unit,
    onRedeemCode: () -> Unit,
    onOpenTag: (EventTag) -> Unit,
    panelHost: SubPanelHostState?,
    owner: EventOwner?,
    sharingMembers: List<SharingMember>,
    declinedBy: (String) -> Set<String>,
    onResend: (String, String) -> Unit,
    onYourCalendarStatus: (EventSeries) -> OnYourCalendarStatus?,
    ownerLetsYouEdit: (EventSeries) -> Boolean,
    onAnswerPartnerEvent: (EventSeries, PartnerAnswer) -> Unit,
    checkClash: suspend (EventSeries, SharingMember) -> String?,
    inviteOf: (EventSeries) -> ReceivedEvent?,
    inviteLook: @Composable (ReceivedEvent, EventSeries, LocalDate) -> InviteCopyLook?,
    repository: EventRepository?,
    changed: Int,
    changed1: Int,
    changed2: Int,
    changed3: Int,
    changed4: Int,
    default: Int,
    default1: Int,
    composer: Composer,
    force: Int
) {
    // This is the same restart as the other two.
    EventDetailScreen(
        eventId = eventId,
        occurrence = occurrence,
        events = events,
        tick = tick,
        availableTags = availableTags,
        onAddTag = onAddTag,
        onEdit = onEdit,
        onLinksChange = onLinksChange,
        onPhoneNumbersChange = onPhoneNumbersChange,
        onEditOccurrence = onEditOccurrence,
        onEditFromHereOnward = onEditFromHereOnward,
        onDelete = onDelete,
        findEventById = findEventById,
        onDeleteKeepingVariants = onDeleteKeepingVariants,
        onDeleteOccurrence = onDeleteOccurrence,
        onSetCompleted = onSetCompleted,
        onOpenEditor = onOpenEditor,
        onOpenEditorForOccurrence = onOpenEditorForOccurrence,
        onAddVariant = onAddVariant,
        onOpenEvent = onOpenEvent,
        onInnerEventClick = onInnerEventClick,
        onAddInnerEvent = onAddInnerEvent,
        ruleToNL = ruleToNL,
        resolveRuleForMonth = resolveRuleForMonth,
        onParseNl = onParseNl,
        onExpandRule = onExpandRule,
        onValidateDsl = onValidateDsl,
        findLoop = findLoop,
        findStandingLoop = findStandingLoop,
        findUnseen = findUnseen,
        onClose = onClose,
        onOpenDefaultAlerts = onOpenDefaultAlerts,
        onRedeemCode = onRedeemCode,
        onOpenTag = onOpenTag,
        panelHost = panelHost,
        owner = owner,
        sharingMembers = sharingMembers,
        declinedBy = declinedBy,
        onResend = onResend,
        onYourCalendarStatus = onYourCalendarStatus,
        ownerLetsYouEdit = ownerLetsYouEdit,
        onAnswerPartnerEvent = onAnswerPartnerEvent,
        checkClash = checkClash,
        inviteOf = inviteOf,
        inviteLook = inviteLook,
        repository = repository,
    )
}

private fun noEventTag(unusedString: String, unusedColour: Colour): EventTag =
    EventTag.none

private fun ignoreList(item: List<EventLink>) {}

private fun ignoreAlternateList(item: List<PhoneNumber>) {}

private fun ignoreSeries(item: EventSeries) {}

private fun ignoreRuleAndSeries(unusedOutput: RuleOutput, unusedSeries: EventSeries) = Unit

private fun ignoreDate(item: LocalDate) {}

private fun ignoreInstance(item: EventInstance) {}

private fun ignoreOtherInstance(item: EventInstance) {}

private fun emptyTitleFor(unusedString: String, unusedDate: LocalDate): String =
    ""

private fun emptyString(item: String): String =
    ""

private fun emptyEvents(unusedString: String, unusedDate: LocalDate, unusedDate1: LocalDate?): List<EventSeries> =
    emptyList()

private fun alwaysTrue(item: String): Boolean =
    true

private fun noRuleLoop(item: EventSeries): RuleLoop? =
    null

private fun noStandingLoop(item: EventSeries): RuleLoop? =
    null

private fun noUnseenEvents(item: EventSeries): List<EventSeries> =
    emptyList()

private fun ignoreTag(item: EventTag) {}

private fun ignoreString(item: String) {}

/**
 * Drops the series argument and hands on the split point and the edited series, the same reduction
 * as the adapter EventDetailView builds inline.
 */
private fun saveSplitSeries(
    onSaveFromHereOnward: (RuleOutput, EventSeries) -> Unit,
    unusedSeries: EventSeries,
    splitAt: RuleOutput,
    edited: EventSeries
) {
    onSaveFromHereOnward(splitAt, edited)
}

/**
 * Clears the dialog flag before deleting. The dialog handlers built in EventDetailView delete
 * first and clear afterwards.
 */
private fun confirmDeleteOccurrence(
    onDeleteOccurrence: (LocalDate) -> Unit,
    occurrence: LocalDate,
    confirmingDelete: MutableState<Boolean>
) {
    confirmingDelete.value = false
    onDeleteOccurrence(occurrence)
}

/**
 * Same order as the occurrence helper: the dialog flag is cleared, then the variants-keeping
 * delete runs.
 */
private fun confirmDeleteKeepingVariants(
    onDeleteKeepingVariants: () -> Unit,
    confirmingDelete: MutableState<Boolean>
) {
    confirmingDelete.value = false
    onDeleteKeepingVariants()
}

private fun confirmDelete(
    onDelete: () -> Unit,
    confirmingDelete: MutableState<Boolean>
) {
    confirmingDelete.value = false
    onDelete()
}

/**
 * Each keystroke copies the edit state with the new title. Nothing is saved until finishTitleEdit.
 */
private fun updateEditTitle(editState: EventDetailController, item: String) {
    editState.editState = editState.editState.copy(title = item)
}

private fun finishTitleEdit(
    repeatEditing: RepeatEditing,
    event: EventSeries,
    onEdit: (EventSeries) -> Unit,
    isEditingTitle: MutableState<Boolean>,
    controller: EventDetailController,
    editState: EventDetailController
) {
    // The editor closes before the rename is checked, so a refused rename also ends editing and
    // shows the restored title at once.
    isEditingTitle.value = false
    // The renamed event is read from the controller, whose edit state updateEditTitle has been
    // writing to.
    val renamed = controller.currentEvent()
    // A refused rename puts the event's old title back
    if (repeatEditing.refusesLoop(renamed)) {
        // A refused rename is not saved, and the edit state's title goes back to the title of the
        // event this block was composed with.
        editState.editState = editState.editState.copy(title = event.title)
    } else {
        onEdit(renamed)
    }
}

/**
 * Forwards to openAlarm with the tapped alert as the one being edited.
 */
private fun openAlarmFor(
    event: EventSeries,
    controller: EventDetailController,
    occurrence: LocalDate,
    alerts: EventDetailController,
    alarmState: MutableState<AddAlertUiState>,
    showAlarmScreen: MutableState<Boolean>,
    alert: EventAlert
) {
    openAlarm(
        event = event,
        controller = controller,
        occurrence = occurrence,
        currentAlertsDelegate = alerts,
        alarmState = alarmState,
        showAlarmScreen = showAlarmScreen,
        existing = alert
    )
}

/**
 * Replaces the controller's alert list first and only then reads the controller's event for the
 * save, so the saved event is taken after the new list is in place.
 */
private fun toggleAlert(
    onEdit: (EventSeries) -> Unit,
    alerts: EventDetailController,
    controller: EventDetailController,
    alert: EventAlert,
    on: Boolean
) {
    // withSwitched is given the alert's id and the new on/off state; the other alerts go through
    // as they are.
    alerts.currentAlerts = alerts.currentAlerts.withSwitched(alert.id, on)
    // Flipping an alarm changes the event
    onEdit(controller.currentEvent())
}

/**
 * The disabled set records defaults switched off for this event. Turning one on removes its id and
 * turning one off adds it: from {a}, switching a on gives {} and switching b off gives {a, b}. The
 * save reads the controller's event afterwards.
 */
private fun toggleDefault(
    onEdit: (EventSeries) -> Unit,
    defaults: EventDetailController,
    controller: EventDetailController,
    id: String,
    on: Boolean
) {
    defaults.disabledDefaults =
        if (on) defaults.disabledDefaults - id
        else defaults.disabledDefaults + id
    onEdit(controller.currentEvent())
}

/**
 * Unlike openAlarm, the sheet is seeded from the alert's own oneOffEditState. It uses the event's
 * stored time instead of the controller's shown start, and only the date is set to the viewed
 * occurrence.
 */
private fun openDefaultAlarm(
    event: EventSeries,
    occurrence: LocalDate,
    alerts: EventDetailController,
    alarmState: MutableState<AddAlertUiState>,
    showAlarmScreen: MutableState<Boolean>,
    alert: EventAlert
) {
    // The one-off alarm editor is seeded from this event's title, duration, time and shown day,
    // together with the full current alert list.
    alarmState.value =
        alert.oneOffEditState(
            event.title,
            alerts.currentAlerts,
            event.duration,
            event.time
        ).copy(eventDate = occurrence)
    showAlarmScreen.value = true
}

/**
 * Wraps the inner series in an instance on the viewed date, so the host opens the same day rather
 * than the inner event's first date. The variant and target helpers below do the same with
 * onOpenEvent.
 */
private fun openInnerEvent(onInnerEventClick: (EventInstance) -> Unit, occurrence: LocalDate, inner: EventSeries) {
    onInnerEventClick(EventInstance(event = inner, occurrenceDate = occurrence))
}

private fun openVariant(onOpenEvent: (EventInstance) -> Unit, occurrence: LocalDate, variant: EventSeries) {
    onOpenEvent(EventInstance(event = variant, occurrenceDate = occurrence))
}

private fun openTarget(onOpenEvent: (EventInstance) -> Unit, occurrence: LocalDate, target: EventSeries) {
    onOpenEvent(EventInstance(event = target, occurrenceDate = occurrence))
}

/**
 * Works on the event value passed in. Every tag with a matching id goes: with tags [a, b] and a
 * tapped, the save gets [b].
 */
private fun removeTagFromEvent(onEdit: (EventSeries) -> Unit, event: EventSeries, tag: EventTag) {
    val remaining = event.tags.filter { it.id != tag.id }
    onEdit(event.withTags(remaining))
}

/**
 * The event's tags as chips, each with a "×" that takes it off the event, and a "+ Tag" chip
 * that opens the tag picker ([onAddTag]). Changes are saved through [onSave].
 */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
private fun EventTagsRow(event: EventSeries, onSave: (EventSeries) -> Unit, onAddTag: () -> Unit) {
    val colors = LocalCalendarColors.current
    val theme = LocalCalendarThemeMode.current
    // FlowRow wraps the chips onto new lines with 6 dp gaps both ways. The help topic covers the
    // whole row, + Tag included.
    androidx.compose.foundation.layout.FlowRow(
        modifier = Modifier.fillMaxWidth().helpTopic("page.tags"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        event.tags.forEach { tag ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The chip colour follows the current theme, so the same tag can look different in
                // light and dark themes.
                com.ralrazo.ui.screens.TagChip(tag.name, tag.colourForTheme(theme))
                Text(
                    "×",
                    modifier = Modifier.clickable { removeTagFromEvent(onSave, event, tag) }.padding(horizontal = 4.dp),
                    color = colors.muted,
                    fontSize = 14.sp,
                )
            }
        }
        // + Tag only opens the picker. Tags chosen there are saved by the picker's handler in
        // EventDetailContent.
        Text(
            "+ Tag",
            modifier = Modifier.clickable(onClick = onAddTag).padding(horizontal = 6.dp, vertical = 2.dp),
            color = colors.accent,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Closes the upgrade sheet before opening the redeem page, so the sheet is not left over the page
 * the host shows next.
 */
private fun onRedeemCode(onRedeemCode: () -> Unit, showInviteUpgrade: MutableState<Boolean>) {
                            showInviteUpgrade.value = false
                            onRedeemCode()
                        }

/**
 * Picking the viewed date again only closes the picker. Any other day becomes a pending move that
 * the hours dialog then confirms.
 */
private fun onDayPicked(occurrence: LocalDate, showDatePicker: MutableState<Boolean>, pendingMove: MutableState<LocalDate?>, day: LocalDate) {
                        showDatePicker.value = false
                        if (day != occurrence)
                            pendingMove.value = day
                    }

/**
 * Each entry maps an event id to its new rule. An id is matched against the base first and then
 * against its variants, so {base to R1, v1 to R2, unknown to R3} saves the base with R1 and v1
 * with R2, and skips the unknown id.
 */
private fun applyRuleUpdates(trueBaseEvent: EventSeries, saveToSeries: (EventSeries) -> Unit, showAddRemoveModal: MutableState<Boolean>, updatedRules: Map<String, String>) {
                    updatedRules.forEach { (eventId, rule) ->
                        val target = if (eventId == trueBaseEvent.id) trueBaseEvent
                        else trueBaseEvent.variantEvents.find { it.id == eventId }
                        // Only the rule changes; every other field of the matched series is saved
                        // as it is held in the base passed in.
                        target?.copy(dslRule = rule)?.let { saveToSeries(it) }
                    }
                    // The modal closes after all the saves, even when no id matched.
                    showAddRemoveModal.value = false
                }

/**
 * Closes the anyone sheet, then republishes the record's current choices with the anyone capacity
 * set to seats. Passing 10 seats publishes the same invites and options with room for 10 through
 * the open link.
 */
internal fun onAnyoneShared(shared: SharedEvent, showAnyoneSheet: MutableState<Boolean>, linkScope: CoroutineScope, linkBusy: MutableState<Boolean>, linkError: MutableState<String?>, ruleToNL: (String, LocalDate) -> String, notesStore: EventNotesStore?, controller: EventDetailController, sharedEvent: MutableState<SharedEvent?>, inviteAllowance: MutableState<InviteAllowance?>, showInviteSheet: MutableState<Boolean>, inviteSheetTarget: MutableState<InviteSheetTarget?>, showInvitesScreen: MutableState<Boolean>, seats: Int) {
                                showAnyoneSheet.value = false
                                publishInvites(linkScope, linkBusy, linkError, ruleToNL, notesStore, controller, sharedEvent, inviteAllowance, showInviteSheet, inviteSheetTarget, showInvitesScreen, shared.toChoices().copy(anyoneCapacity = seats))
                            }

/**
 * The allowance is read again on each tap, so the check uses the current limit. A null allowance,
 * as on a linked install, always opens the invite sheet.
 */
@Composable
        private fun InviteGhostTile(
    inviteAllowance: MutableState<InviteAllowance?>,
    showInviteUpgrade: MutableState<Boolean>,
    inviteSheetTarget: MutableState<InviteSheetTarget?>,
    showInviteSheet: MutableState<Boolean>,
    m: Modifier
) {
        GhostTile(
                    iconRes = Res.drawable.mail_plus,
                    name = "Invite People",
                    modifier = m,
                    onClick = {
                        // With no invites left on the allowance, offer the upgrade instead of the invite sheet.
                        refreshAllowance(inviteAllowance)
                        val a = inviteAllowance.value
                        if (a != null && a.limit == 0) showInviteUpgrade.value = true
                        else {
                            // A null target opens the invite sheet for the whole series instead of
                            // one occurrence.
                            inviteSheetTarget.value = null
                            showInviteSheet.value = true
                        }
                    }
                )
    }

/**
 * Opens the new-note sheet through its flag. Dismissing that sheet later bumps notesRefresh.
 */
@Composable
        private fun NotesGhostTile(showNotesSheet: MutableState<Boolean>, m: Modifier) {
        GhostTile(
                    iconRes = Res.drawable.message_2,
                    name = "Notes",
                    modifier = m,
                    onClick = { showNotesSheet.value = true }
                )
    }

@Composable
        private fun RowScope.EditOccurrencesLabel(bodyFont: FontFamily) {
        Icon(
                        painterResource(Res.drawable.calendar_days),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(Modifier.width(9.dp))
                    Text("View & Edit Occurrences", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = bodyFont)
    }

@Composable
        private fun RowScope.EditLabel(bodyFont: FontFamily) {
        Text("Edit", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = bodyFont)
    }

@Composable
        private fun RowScope.DeleteLabel(bodyFont: FontFamily) {
        Text("Delete", color = LocalCalendarColors.current.onAccent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = bodyFont)
    }

/**
 * The new location is copied onto the controller's current event, not the event argument. A null
 * pick clears the location.
 */
private fun onLocationPicked(onEdit: (EventSeries) -> Unit, controller: EventDetailController, showLocationSheet: MutableState<Boolean>, picked: Location?) {
                    onEdit(
                                controller.currentEvent().copy(
                                    location = picked
                                )
                            )
                    showLocationSheet.value = false
                }

/**
 * The sheet may return null for accounts left without a calendar, and those are left out of the
 * filed map: {A to c1, B to null} is filed as {A to c1}.
 */
private fun onExportPicked(repository: EventRepository, event: EventSeries, exportRefresh: MutableState<Int>, showExternalCalendarsSheet: MutableState<Boolean>, picked: Map<String, String?>) {
                    // Only the accounts given a calendar are filed; the others are left off.
                    repository.setExportChoices(event.id, buildMap { picked.forEach { (account, calendar) -> if (calendar != null) put(account, calendar) } })
                    // Bumping the counter restarts the options producer, so the tile or row
                    // reflects what was just filed.
                    exportRefresh.value = exportRefresh.value + 1
                    showExternalCalendarsSheet.value = false
                }

/**
 * Keeps the dates whose year and month number both match: a Month for March of some year keeps
 * only that March's dates from the set.
 */
private fun filterByMonth(matchingDates: Set<LocalDate>, month: Month) =
                    matchingDates.filter { it.year == month.year && it.monthNumber == month.month }.toSet()

/**
 * A direct pass-through to publishInvites with the chosen invites.
 */
private fun onInvitesChosen(
    linkScope: CoroutineScope,
    linkBusy: MutableState<Boolean>,
    linkError: MutableState<String?>,
    ruleToNL: (String, LocalDate) -> String,
    notesStore: EventNotesStore?,
    controller: EventDetailController,
    sharedEvent: MutableState<SharedEvent?>,
    inviteAllowance: MutableState<InviteAllowance?>,
    showInviteSheet: MutableState<Boolean>,
    inviteSheetTarget: MutableState<InviteSheetTarget?>,
    showInvitesScreen: MutableState<Boolean>,
    choices: InviteChoices
) = publishInvites(linkScope, linkBusy, linkError, ruleToNL, notesStore, controller, sharedEvent, inviteAllowance, showInviteSheet, inviteSheetTarget, showInvitesScreen, choices)

// Publishes the event's invites with the link option set to the given text,
// or cleared when the text is empty.
private fun publishInvitesFromText(
    shared: SharedEvent,
    linkScope: CoroutineScope,
    linkBusy: MutableState<Boolean>,
    linkError: MutableState<String?>,
    ruleToNL: (String, LocalDate) -> String,
    notesStore: EventNotesStore?,
    controller: EventDetailController,
    sharedEvent: MutableState<SharedEvent?>,
    inviteAllowance: MutableState<InviteAllowance?>,
    showInviteSheet: MutableState<Boolean>,
    inviteSheetTarget: MutableState<InviteSheetTarget?>,
    showInvitesScreen: MutableState<Boolean>,
    from: String
) {
    // toChoices rebuilds the choices from the shared record, so the invites and the other options
    // go out as they are and only 'from' changes.
    val choices = shared.toChoices()
    val options = choices.options
    // Empty text publishes with 'from' set to null; any other text is used as it stands.
    publishInvites(
        linkScope, linkBusy, linkError, ruleToNL, notesStore, controller, sharedEvent,
        inviteAllowance, showInviteSheet, inviteSheetTarget, showInvitesScreen,
        choices.copy(
            options = options.copy(
                from = from.ifEmpty { null }
            )
        )
    )
}

// Publishes the event's invites as they are.
private fun publishInvitesFromShared(
    shared: SharedEvent,
    linkScope: CoroutineScope,
    linkBusy: MutableState<Boolean>,
    linkError: MutableState<String?>,
    ruleToNL: (String, LocalDate) -> String,
    notesStore: EventNotesStore?,
    controller: EventDetailController,
    sharedEvent: MutableState<SharedEvent?>,
    inviteAllowance: MutableState<InviteAllowance?>,
    showInviteSheet: MutableState<Boolean>,
    inviteSheetTarget: MutableState<InviteSheetTarget?>,
    showInvitesScreen: MutableState<Boolean>
) {
    publishInvites(
        linkScope, linkBusy, linkError, ruleToNL, notesStore, controller, sharedEvent,
        inviteAllowance, showInviteSheet, inviteSheetTarget, showInvitesScreen,
        shared.toChoices()
    )
}

// Shares the link that anyone can open.
private fun shareAnyoneLink(
    event: EventSeries,
    linkNotice: MutableState<String?>,
    anyone: AnyoneLink
) {
    shareAnyone(event, linkNotice, anyone)
}

// Request a number again.
private fun retryPhoneRequest(request: PhoneRequest) {
    LinkedInvites.retry(request)
}

// Dismisses a number request.
private fun dismissPhoneRequest(request: PhoneRequest) {
    LinkedInvites.dismiss(request)
}

// Opens this person.
private fun openPersonFromInvite(openPerson: MutableState<Invite?>, invite: Invite) {
    openPerson.value = invite
}

// Closes the open person and publishes the invites with this draft in place
// of the one with the same id. Keeps every other one as it is.
private fun updateInviteDraft(
    choices: InviteChoices,
    openPerson: MutableState<Invite?>,
    linkScope: CoroutineScope,
    linkBusy: MutableState<Boolean>,
    linkError: MutableState<String?>,
    ruleToNL: (String, LocalDate) -> String,
    notesStore: EventNotesStore?,
    controller: EventDetailController,
    sharedEvent: MutableState<SharedEvent?>,
    inviteAllowance: MutableState<InviteAllowance?>,
    showInviteSheet: MutableState<Boolean>,
    inviteSheetTarget: MutableState<InviteSheetTarget?>,
    showInvitesScreen: MutableState<Boolean>,
    draft: InviteDraft
) {
    // The person sheet is closed before publishing, so it does not stay open waiting on the
    // network.
    openPerson.value = null
    // Replaces by id. When no invite has that id the list is unchanged, and it is still
    // republished.
    val invites = choices.invites.map { if (it.id == draft.id) draft else it }
    publishInvites(
        linkScope, linkBusy, linkError, ruleToNL, notesStore, controller, sharedEvent,
        inviteAllowance, showInviteSheet, inviteSheetTarget, showInvitesScreen,
        choices.copy(invites = invites)
    )
}

// Closes the open person and publishes the invites without this person.
// Keeps every other one as it is.
private fun removeInviteDraft(
    choices: InviteChoices,
    openPerson: MutableState<Invite?>,
    person: Invite,
    linkScope: CoroutineScope,
    linkBusy: MutableState<Boolean>,
    linkError: MutableState<String?>,
    ruleToNL: (String, LocalDate) -> String,
    notesStore: EventNotesStore?,
    controller: EventDetailController,
    sharedEvent: MutableState<SharedEvent?>,
    inviteAllowance: MutableState<InviteAllowance?>,
    showInviteSheet: MutableState<Boolean>,
    inviteSheetTarget: MutableState<InviteSheetTarget?>,
    showInvitesScreen: MutableState<Boolean>
) {
    // Same order as updateInviteDraft: the sheet closes first, then the smaller list is published.
    openPerson.value = null
    // Removes every invite with that id and keeps the order of the rest.
    val invites = choices.invites.filterNot { it.id == person.id }
    publishInvites(
        linkScope, linkBusy, linkError, ruleToNL, notesStore, controller, sharedEvent,
        inviteAllowance, showInviteSheet, inviteSheetTarget, showInvitesScreen,
        choices.copy(invites = invites)
    )
}

// Saves the chosen guest list and shares the list built from it; a failure
// to build or share it is shown as a link error.
private fun saveGuestList(
    event: EventSeries,
    shared: SharedEvent,
    showGuestListSheet: MutableState<Boolean>,
    sharedEvent: MutableState<SharedEvent?>,
    controller: EventDetailController,
    linkError: MutableState<String?>,
    choices: GuestListChoices
) {
    // The sheet closes before anything is saved or shared, so a later failure shows only as the
    // link error.
    showGuestListSheet.value = false
    // when saving gives nothing back, the shared event is kept with these choices
    val kept = saveGuestListChoices(event.id, choices) ?: shared.copy(guestList = choices)
    // The shared holder takes the kept record right away, so the invites screen shows the new
    // choices even if sharing fails.
    sharedEvent.value = kept
    // the when line for the chosen date, or the event's own one when no date
    // is chosen, it does not parse, or it gives no line
    val whenLine = choices.forDate
        ?.let { value -> runCatching { LocalDate.parse(value) }.getOrNull() }
        ?.let { date -> inviteWhenLine(controller.currentEvent(), date) }
        ?: inviteWhenLine(controller.currentEvent())
    // Build and share failures give one message. A null exception message leaves a trailing space,
    // which trim removes, so the text ends at 'could not be made.' The save above is outside this
    // block.
    runCatching {
        val list = GuestListBuilder.build(kept, choices, event.title, whenLine)
        shareGuestList(list, choices.make)
    }.onFailure { exception ->
        linkError.value = "The guest list could not be made. ${exception.message ?: ""}".trim()
    }
}

// Adds a new invite for each name and publishes them with the others.
internal fun addPeople(
    shared: SharedEvent,
    linkScope: CoroutineScope,
    linkBusy: MutableState<Boolean>,
    linkError: MutableState<String?>,
    ruleToNL: (String, LocalDate) -> String,
    notesStore: EventNotesStore?,
    controller: EventDetailController,
    sharedEvent: MutableState<SharedEvent?>,
    inviteAllowance: MutableState<InviteAllowance?>,
    showInviteSheet: MutableState<Boolean>,
    inviteSheetTarget: MutableState<InviteSheetTarget?>,
    showInvitesScreen: MutableState<Boolean>,
    names: List<String>
) {
    // Starts from the record's current choices, so the existing invites are kept and the new ones
    // go after them.
    val c = shared.toChoices()
    // Each name gets a fresh id, so two identical names make two separate invites. An empty list
    // republishes the current choices unchanged.
    val drafts = names.map { name -> InviteDraft(id = newInviteId(), name = name) }
    publishInvites(
        linkScope, linkBusy, linkError, ruleToNL, notesStore, controller, sharedEvent,
        inviteAllowance, showInviteSheet, inviteSheetTarget, showInvitesScreen,
        c.copy(invites = c.invites + drafts)
    )
}

// Publishes the invites without this person. Keeps the others.
internal fun removePerson(
    shared: SharedEvent,
    linkScope: CoroutineScope,
    linkBusy: MutableState<Boolean>,
    linkError: MutableState<String?>,
    ruleToNL: (String, LocalDate) -> String,
    notesStore: EventNotesStore?,
    controller: EventDetailController,
    sharedEvent: MutableState<SharedEvent?>,
    inviteAllowance: MutableState<InviteAllowance?>,
    showInviteSheet: MutableState<Boolean>,
    inviteSheetTarget: MutableState<InviteSheetTarget?>,
    showInvitesScreen: MutableState<Boolean>,
    person: Invite
) {
    // Removes by id from the record's current choices. When no invite matches, the same choices
    // are republished.
    val c = shared.toChoices()
    publishInvites(
        linkScope, linkBusy, linkError, ruleToNL, notesStore, controller, sharedEvent,
        inviteAllowance, showInviteSheet, inviteSheetTarget, showInvitesScreen,
        c.copy(invites = c.invites.filterNot { it.id == person.id })
    )
}

// Keep a change to the alert fields as it is asked for.
private fun onAlarmStateChanged(alarmState: MutableState<AddAlertUiState>, state: AddAlertUiState) {
    alarmState.value = state
}

/**
 * Stacks the cards in a fixed order with the tags under them, then the add-details grid at three
 * columns with the wider gaps.
 */
@Composable
private fun eventDetailSections(
    linksCard: @Composable () -> Unit,
    phoneNumbersCard: @Composable () -> Unit,
    alertsCard: @Composable () -> Unit,
    innerEventsCard: @Composable () -> Unit,
    notesCard: @Composable () -> Unit,
    tagsBlock: @Composable () -> Unit,
    addDetailsBlock: @Composable (Int, Boolean) -> Unit
) {
    linksCard()
    phoneNumbersCard()
    alertsCard()
    innerEventsCard()
    notesCard()
    tagsBlock()
    androidx.compose.foundation.layout.Spacer(
        modifier = Modifier.height(16.dp)
    )
    addDetailsBlock(3, false)
}

/**
 * Start, end and duration pickers that work on the controller. Each one applies TimeSync's result
 * to editState, clears its own flag and then saves the controller's current event, so the save is
 * taken after the new times are in place.
 */
@Composable
internal fun EventDetailController.DateTimeDialog(
    event: EventSeries,
    occurrence: LocalDate,
    onEdit: (EventSeries) -> Unit,
    showStartTimePickerState: MutableState<Boolean>,
    showEndTimePickerState: MutableState<Boolean>,
    showDurationPickerState: MutableState<Boolean>,
) {
    var showStartTimePicker by showStartTimePickerState
    var showEndTimePicker by showEndTimePickerState
    var showDurationPicker by showDurationPickerState

    // Time picker for start time
    if (showStartTimePicker) {
        // Anchor reported by the picker; a floating anchor on the occurrence is used when none was reported.
        var resolvedStart: DateTimeAnchor? = null
        // The picked start goes to TimeSync with the unchanged duration and the start anchor. The
        // new start time, the anchor and the end anchor TimeSync returns are written together, so
        // start and end anchors agree.
        EventTimePickerDialog(
            initialTime = editState.startTime,
            onTimeSelected = { selected ->
                val startAnchor = resolvedStart
                    ?: DateTimeAnchor.floating(
                        occurrence, selected.time, TimeZone.currentSystemDefault().id,
                    )

                    val result = TimeSync.onStartTimeChanged(
                        selected.time,
                        editState.duration,
                        occurrence,
                        startAnchor,
                    )
                    editState = editState.copy(
                        startTime = result.startTime,
                        startAnchor = startAnchor,
                        endAnchor = result.endAnchor,
                    )
                showStartTimePicker = false
                onEdit(this@DateTimeDialog.currentEvent())
            },
            onAnchorResolved = { resolvedStart = it },
            onDismissRequest = { showStartTimePicker = false },
        )
    }

    // Time picker for end time.
    if (showEndTimePicker) {
        // Anchor reported by the picker; a floating anchor is derived from the result when none was reported.
        var resolvedEnd: DateTimeAnchor? = null
        // The dialog opens on the current end, start plus duration. TimeSync works out the new
        // duration from the picked end and the start. The fallback anchor is placed on the
        // occurrence plus the result's day offset, so an end that TimeSync puts one day later is
        // anchored on the next date.
        EventTimePickerDialog(
            initialTime = editState.startTime.plusDuration(editState.duration).time,
            onTimeSelected = { newEnd ->

                    val result = TimeSync.onEndTimeChanged(
                        newEnd,
                        editState.startTime,
                        occurrence,
                        editState.startAnchorOf(event),
                        resolvedEnd,
                    )
                    val endAnchor = resolvedEnd
                        ?: DateTimeAnchor.floating(
                            occurrence.plus(result.endDayOffset, DateTimeUnit.DAY),
                            newEnd.time,
                            TimeZone.currentSystemDefault().id,
                        )
                    editState = editState.copy(
                        duration = result.duration,
                        endAnchor = endAnchor,
                    )
                showEndTimePicker = false
                onEdit(this@DateTimeDialog.currentEvent())
            },
            onAnchorResolved = { resolvedEnd = it },
            onDismissRequest = { showEndTimePicker = false },
        )
    }

    // Duration picker
    if (showDurationPicker) {
        // The picked duration goes to TimeSync with the start and start anchor. The result's
        // duration and end anchor replace the old ones, and the start stays put.
        DurationPickerDialog(
            initialDuration = editState.duration,
            onDurationSelected = { duration ->
                val result = TimeSync.onDurationChanged(
                    duration,
                    editState.startTime,
                    occurrence,
                    editState.startAnchorOf(event),
                )
                editState = editState.copy(
                    duration = result.duration,
                    endAnchor = result.endAnchor,
                )
                showDurationPicker = false
                onEdit(this@DateTimeDialog.currentEvent())
            },
            onDismissRequest = { showDurationPicker = false },
        )
    }
}

/**
 * Composes the alarm screen over the page while its flag is set. A save goes through saveAlerts,
 * which also closes the screen, and back only clears the flag.
 */
@Composable
private fun EventDetailController.AlarmModal(
    onEdit: (EventSeries) -> Unit,
    onLinksChange: (List<EventLink>) -> Unit,
    onPhoneNumbersChange: (List<PhoneNumber>) -> Unit,
    currentLinksState: MutableState<List<EventLink>>,
    currentPhoneNumbersState: MutableState<List<PhoneNumber>>,
    showAlarmScreenState: MutableState<Boolean>,
    alarmStateState: MutableState<AddAlertUiState>,
) {
    val currentLinks by currentLinksState
    val currentPhoneNumbers by currentPhoneNumbersState
    var showAlarmScreen by showAlarmScreenState
    var alarmState by alarmStateState

    // Everything the screen edits lives in the holders passed in, so closing and reopening keeps
    // the draft until openAlarm seeds a new one.
    if (showAlarmScreen) {
        AddAlarmScreen(
            state = alarmState,
            onStateChange = { alarmState = it },
            onSave = { saved ->
                saveAlerts(
                    onEdit, onLinksChange, onPhoneNumbersChange, this@AlarmModal, this@AlarmModal,
                    this@AlarmModal, currentLinksState, currentPhoneNumbersState, showAlarmScreenState, saved,
                )
            },
            onBack = { showAlarmScreen = false },
            links = currentLinks,
            phoneNumbers = currentPhoneNumbers,
        )
    }
}

// Applies what the alarm screen saved: a default alert changed for this event only, or the event's
// own alerts; then the links and phone numbers the screen changed. The screen closes last.
private fun saveAlerts(
    onEdit: (EventSeries) -> Unit,
    onLinksChange: (List<EventLink>) -> Unit,
    onPhoneNumbersChange: (List<PhoneNumber>) -> Unit,
    currentAlertsDelegate: EventDetailController,
    disabledDefaultsDelegate: EventDetailController,
    controller: EventDetailController,
    currentLinksState: MutableState<List<EventLink>>,
    currentPhoneNumbersState: MutableState<List<PhoneNumber>>,
    showAlarmScreenState: MutableState<Boolean>,
    saved: AddAlertUiState,
) {
    // These locals delegate to the controller's properties and to the holders, so the assignments
    // below write straight through to them.
    var currentAlerts by currentAlertsDelegate::currentAlerts
    var disabledDefaults by disabledDefaultsDelegate::disabledDefaults
    var currentLinks by currentLinksState
    var currentPhoneNumbers by currentPhoneNumbersState
    // editingDefault is set when the screen edited one of the default alerts. applyOneOffEdit
    // returns both a new alert list and a new disabled set, and both are written before the
    // controller's event is saved.
    if (saved.editingDefault != null) {
        val applied = saved.applyOneOffEdit(currentAlerts, disabledDefaults)
        currentAlerts = applied.alerts
        disabledDefaults = applied.disabledDefaults
        onEdit(controller.currentEvent())
    } else {
        // Otherwise the new list is built from the screen's existingAlarms, not from
        // currentAlerts, and the save copies that list onto the event explicitly.
        val newAlarms = applyToAlerts(saved, saved.existingAlarms)
        currentAlerts = newAlarms
        onEdit(controller.currentEvent().copy(alerts = newAlarms))
    }
    // Links are reported only when they changed, so a save that touched only alerts makes no links
    // call.
    val newLinks = linksAfterSave(saved, currentLinks)
    if (newLinks != currentLinks) {
        currentLinks = newLinks
        onLinksChange(newLinks)
    }
    // Phone numbers follow the same rule as links: reported only when changed.
    val newNumbers = numbersAfterSave(saved, currentPhoneNumbers)
    if (newNumbers != currentPhoneNumbers) {
        currentPhoneNumbers = newNumbers
        onPhoneNumbersChange(newNumbers)
    }
    // The screen closes last, after the alert, link and number saves have been made.
    showAlarmScreenState.value = false
}

// Publish the current event with the chosen invites; on success close the invite
// sheet and open the invites list, otherwise show why publishing failed.
@Suppress("FunctionName")
internal fun publishInvites(
    linkScope: CoroutineScope,
    linkBusy: MutableState<Boolean>,
    linkError: MutableState<String?>,
    ruleToNL: (String, LocalDate) -> String,
    notesStore: EventNotesStore?,
    controller: EventDetailController,
    sharedEvent: MutableState<SharedEvent?>,
    inviteAllowance: MutableState<InviteAllowance?>,
    showInviteSheet: MutableState<Boolean>,
    inviteSheetTarget: MutableState<InviteSheetTarget?>,
    showInvitesScreen: MutableState<Boolean>,
    choices: InviteChoices,
) {
    // The event is read from the controller when the coroutine runs, not when this function is
    // called. The busy flag is set inside the coroutine.
    linkScope.launch {
        linkBusy.value = true
        linkError.value = null
        // On failure, an InviteLimitException names how far over the limit the request is: with
        // over = 3 the text reads 'Sorry, this is 3 over your monthly invite limit.' Any other
        // failure shows its message, or a line saying the server did not answer.
        runCatching {
            publishEventFromApp(controller.currentEvent(), choices, ruleToNL, notesStore)
        }.onSuccess { record ->
            sharedEvent.value = record
            // The allowance is read again after a publish because the publish may have used part
            // of it.
            refreshAllowance(inviteAllowance)
            showInviteSheet.value = false
            inviteSheetTarget.value = null
            // A successful publish closes the invite sheet and opens the invites list on the new
            // record.
            showInvitesScreen.value = true
        }.onFailure { t ->
            linkError.value = when (t) {
                is InviteLimitException ->
                    "Sorry, this is ${t.over} over your monthly invite limit."
                else -> "Could not publish. ${t.message ?: "The server did not answer."}"
            }
        }
        // Cleared after either outcome, so the invite sheet can be closed again.
        linkBusy.value = false
    }
}

// Fetch the replies for this event and store the updated record, if any.
@Suppress("FunctionName")
private fun EventDetailViewCheckReplies(
    linkScope: CoroutineScope,
    linkBusy: MutableState<Boolean>,
    linkError: MutableState<String?>,
    event: EventSeries,
    sharedEvent: MutableState<SharedEvent?>,
) {
    // Unlike checkReplies in EventDetailView, this version has no early return while busy, and it
    // shows a fixed message on failure instead of the exception's own.
    linkScope.launch {
        linkBusy.value = true
        linkError.value = null
        // A null record means there is nothing new, and the current record is kept.
        runCatching { collectSharedEventReplies(event.id) }
            .onSuccess { record -> if (record != null) sharedEvent.value = record }
            .onFailure { linkError.value = "Could not reach the server to check replies." }
        linkBusy.value = false
    }
}

// Withdraw the shared event and reload its local record; leave the invites list
// once nothing is shared any more.
@Suppress("FunctionName")
private fun EventDetailViewStopSharing(
    linkScope: CoroutineScope,
    linkBusy: MutableState<Boolean>,
    event: EventSeries,
    sharedEvent: MutableState<SharedEvent?>,
    showInvitesScreen: MutableState<Boolean>,
    linkError: MutableState<String?>,
) {
    // The error is not cleared at the start; a success clears it.
    linkScope.launch {
        linkBusy.value = true
        runCatching { withdrawSharedEvent(event.id) }
            .onSuccess {
                // The record is read again rather than cleared. If sharedEventFor still returns
                // one, the invites screen stays open on it.
                sharedEvent.value = sharedEventFor(event.id)
                if (sharedEvent.value == null) showInvitesScreen.value = false
                linkError.value = null
            }
            .onFailure { linkError.value = "Could not reach the server to stop sharing." }
        linkBusy.value = false
    }
}

// Cancels the shared event on the server, then reloads its link state.
private fun cancelEvent(
    linkScope: CoroutineScope,
    linkBusy: MutableState<Boolean>,
    event: EventSeries,
    sharedEvent: MutableState<SharedEvent?>,
    showInvitesScreen: MutableState<Boolean>,
    linkError: MutableState<String?>,
) {
    // Works like stopping sharing but calls the cancel step. The local record is read again
    // afterwards and decides whether the invites screen stays.
    linkScope.launch {
        linkBusy.value = true
        runCatching { cancelSharedEvent(event.id) }
            .onSuccess {
                // A record that is still present after cancelling keeps the invites screen open.
                sharedEvent.value = sharedEventFor(event.id)
                if (sharedEvent.value == null) {
                    showInvitesScreen.value = false
                }
                linkError.value = null
            }
            .onFailure {
                linkError.value = "Could not reach the server to cancel the event."
            }
        linkBusy.value = false
    }
}

/**
 * Shares the invite's link with the event title through the platform share. The notice is shown
 * only on a linked install.
 */
internal fun shareInvite(event: EventSeries, linkNotice: MutableState<String?>, invite: Invite) {
    shareText(event.title, invite.link.url())
    if (LinkedInvites.isLinked) {
        linkNotice.value = "${invite.name}'s link is ready to paste"
    }
}

/**
 * Copying always shows a notice naming the person, which the notice effect clears after 2.5
 * seconds.
 */
internal fun copyInvite(clipboard: ClipboardManager, linkNotice: MutableState<String?>, invite: Invite) {
    clipboard.setText(AnnotatedString(invite.link.url()))
    linkNotice.value = "Copied ${invite.name}'s link"
}

/**
 * Same as shareInvite, for the link anyone can open.
 */
internal fun shareAnyone(event: EventSeries, linkNotice: MutableState<String?>, anyone: AnyoneLink) {
    shareText(event.title, anyone.link.url())
    if (LinkedInvites.isLinked) {
        linkNotice.value = "The link for anyone is ready to paste"
    }
}

// Only possible once the event is shared; refreshes the allowance before showing the sheet.
private fun makeAnyoneLink(
    sharedEvent: MutableState<SharedEvent?>,
    inviteAllowance: MutableState<InviteAllowance?>,
    showAnyoneSheet: MutableState<Boolean>,
) {
    // Does nothing while the event is unshared, because the anyone sheet is composed only when a
    // shared record exists.
    if (sharedEvent.value == null) {
        return
    }
    // The allowance is read before the sheet opens, so the sheet shows the current limit.
    refreshAllowance(inviteAllowance)
    showAnyoneSheet.value = true
}

// Whole-event notes as share choices: name without ".md", its privacy flag and the placeholders
// found in its markdown. With no notes store there are none.
private fun noteChoices(notesStore: EventNotesStore?, event: EventSeries): List<NoteChoice> {
    // Only notes that belong to the whole event are listed; with no store the list is empty.
    val notes = notesStore?.listWholeEventNotes(notesEvent(event)) ?: emptyList()
    // A file named Plan.md is offered as Plan. Its privacy flag comes from the event id and the
    // note's path, and its placeholders from the note's markdown.
    return notes.map { note ->
        NoteChoice(
            note.filename.removeSuffix(".md"),
            isNotePrivate(event.id, note.path),
            InviteNotes.placeholders(note.rawMarkdown),
        )
    }
}

// Re-reads the allowance; a linked install has none to show.
private fun refreshAllowance(inviteAllowance: MutableState<InviteAllowance?>) {
    // On a linked install the value is left as it is, which is null from the start.
    if (!LinkedInvites.isLinked) inviteAllowance.value = currentInviteAllowance()
}

// Opens the alarm sheet, either for a new alert or for editing `existing`.
internal fun openAlarm(
    event: EventSeries,
    controller: EventDetailController,
    occurrence: LocalDate,
    currentAlertsDelegate: EventDetailController,
    alarmState: MutableState<AddAlertUiState>,
    showAlarmScreen: MutableState<Boolean>,
    existing: EventAlert? = null,
) {
    // Reads the controller's current alerts, so the sheet is seeded with the list as it stands
    // now, unsaved toggles included.
    val currentAlerts: TreeSet<EventAlert> by currentAlertsDelegate::currentAlerts
    // Seeds the sheet for a new alert when existing is null, or for that alert otherwise, using
    // the controller's shown start and the viewed occurrence.
    alarmState.value = alertSheetFor(
        existing,
        event.title,
        currentAlerts,
        event.duration,
        controller.shownStart,
        occurrence,
    )
    showAlarmScreen.value = true
}

// Keeps the edit state's repeat rule in step with the series before saving it.
private fun saveRepeatRule(
    saveToSeries: (EventSeries) -> Unit,
    editStateDelegate: EventDetailController,
    updated: EventSeries,
) {
    // Writes the rule into the edit state first and then saves, so the page shows the new rule
    // even before the saved event comes back.
    var editState: EventDetailEditState by editStateDelegate::editState
    editState = editState.copy(dslRule = updated.dslRule)
    saveToSeries(updated)
}

/**
 * Title block of the event detail: the eyebrow label, the centred title and
 * the colour divider.
 */
@Composable
private fun EventDetailTitleBlock(
    baseEvent: EventSeries?,
    event: EventSeries,
    occurrence: LocalDate,
    eventColor: Color,
    editStateDelegate: EventDetailController,
    isEditingTitle: MutableState<Boolean>,
    controller: EventDetailController,
    onOpenEvent: (EventInstance) -> Unit,
    repeatEditing: RepeatEditing,
    onEdit: (EventSeries) -> Unit,
) {
    // Read through the controller, so the title shown while editing is the one updateEditTitle
    // last wrote.
    val editState: EventDetailEditState by editStateDelegate::editState
    // Variants show a "variant of <base>" breadcrumb above the title that
    // jumps back to the base event; other events get a plain eyebrow.
    if (baseEvent != null) {
        // The breadcrumb shows the base event's title.
        val baseId = baseEvent.title
        // A single-instance variant is labelled as edited for this day; other variants are
        // labelled as variants of the base.
        VariantEyebrow(
            baseTitle = baseId,
            lead = if (event.isSingleInstanceVariant) "EDITED FOR THIS DAY ·" else "VARIANT OF",
            // Help topic depends on whether this is a single-day variant.
            modifier = variantEyebrowHelp(event.isSingleInstanceVariant),
            // Tap re-opens the BASE event (not the variant) for the same
            // occurrence.
            onClick = remember(onOpenEvent, baseEvent, occurrence) {
                { onOpenEvent(EventInstance(baseEvent, occurrence)) }
            },
        )
    } else {
        // Date-span items are labelled as a time period.
        EventEyebrow(if (event.kind.isDateSpan) "TIME PERIOD" else "EVENT")
    }
    // Spacing between the eyebrow and the title, the same for variants and other events.
    Spacer(modifier = Modifier.height(10.dp))
    // Centered title: click to edit, Done to confirm.
    CenteredTitle(
        title = editState.title,
        isEditing = isEditingTitle.value,
        onDoubleTap = remember { { isEditingTitle.value = true } },
        onTitleChange = { text -> updateEditTitle(editStateDelegate, text) },
        onConfirm = {
            finishTitleEdit(repeatEditing, event, onEdit, isEditingTitle, controller, editStateDelegate)
        },
        // The title carries the page's help topic.
        modifier = Modifier.helpTopic("page.title"),
    )

    // Thin colour strip under the title.
    Spacer(modifier = Modifier.height(16.dp))
    // The divider uses the event's colour for the current theme.
    EventColourDivider(color = eventColor)
}

@Composable
private fun EventLinksCard(
    currentLinks: List<EventLink>,
    setLinksStep: (LinksStep?) -> Unit,
) {
    // The card shows only when some link is visible. The full list, hidden links included, is what
    // the card is given.
    val linksList = currentLinks.visible
    if (linksList.isNotEmpty()) {
        Box(modifier = Modifier.helpTopic("page.links"), contentAlignment = Alignment.TopStart) {
            // The manage action opens the links picker at its list step through the shared step
            // holder.
            LinksDetailCard(
                links = currentLinks,
                onManage = remember(setLinksStep) { { setLinksStep(LinksStep.List) } },
            )
        }
    }
}

@Composable
private fun EventPhoneNumbersCard(
    currentPhoneNumbers: List<PhoneNumber>,
    setPhoneNumbersStep: (PhoneNumbersStep?) -> Unit,
) {
    // Shown only when the event has at least one number. Managing opens the picker at its list
    // step.
    val numbers = currentPhoneNumbers
    if (numbers.isNotEmpty()) {
        Box(modifier = Modifier.helpTopic("page.phone-numbers"), contentAlignment = Alignment.TopStart) {
            PhoneNumbersDetailCard(
                numbers = currentPhoneNumbers,
                onManage = remember(setPhoneNumbersStep) { { setPhoneNumbersStep(PhoneNumbersStep.List) } },
            )
        }
    }
}

@Composable
private fun AlertsSection(
    event: EventSeries,
    controller: EventDetailController,
    occurrence: LocalDate,
    currentAlerts: EventDetailController,
    editState: EventDetailController,
    defaultAlerts: EventDefaultAlerts,
    disabledDefaults: EventDetailController,
    alarmState: MutableState<AddAlertUiState>,
    showAlarmScreen: MutableState<Boolean>,
    onEdit: (EventSeries) -> Unit,
    onOpenDefaultAlerts: () -> Unit,
    onOpenTag: (EventTag) -> Unit,
) {
    // The card shows when the event has alerts of its own or defaults apply. With neither, the
    // Alerts tile in the add-details grid takes its place.
    if (currentAlerts.currentAlerts.size > 0 || !defaultAlerts.isEmpty()) {
        AlertsDetailCard(
            alerts = currentAlerts.currentAlerts.toList(),
            eventStart = editState.editState.startTime,
            eventDuration = editState.editState.duration,
            onAdd = { openAlarm(event, controller, occurrence, currentAlerts, alarmState, showAlarmScreen) },
            onAlertClick = { alert -> openAlarm(event, controller, occurrence, currentAlerts, alarmState, showAlarmScreen, alert) },
            onToggle = { alert, on -> toggleAlert(onEdit, currentAlerts, controller, alert, on) },
            defaults = defaultAlerts,
            disabledDefaults = disabledDefaults.disabledDefaults,
            onToggleDefault = { id, on -> toggleDefault(onEdit, disabledDefaults, controller, id, on) },
            onDefaultClick = { alert -> openDefaultAlarm(event, occurrence, currentAlerts, alarmState, showAlarmScreen, alert) },
            onEditDefaults = onOpenDefaultAlerts,
            onEditTag = onOpenTag,
            eventName = editState.editState.title,
        )
    }
}

@Composable
private fun EventTasksCard(
    showDetailCard: Boolean,
    tasksUi: TasksUi,
    editState: EventDetailController,
) {
    // Shown only when tasks are allowed and some are showing. Otherwise the Tasks tile, under the
    // same two conditions, offers to add one.
    if (showDetailCard && tasksUi.showing.isNotEmpty()) {
        TasksDetailCard(
            tasksUi = tasksUi,
            startTime = editState.editState.startTime,
            duration = editState.editState.duration,
            modifier = Modifier.helpTopic("page.tasks"),
        )
    }
}

@Composable
private fun EventInnerEventsCard(
    event: EventSeries,
    occurrenceInnerEvents: Set<EventInstance>,
    occurrence: LocalDate,
    onAddInnerEvent: () -> Unit,
    onInnerEventClick: (EventInstance) -> Unit,
    editState: EventDetailController,
) {
    // No inner events means no card. The Inner Events tile in the add-details grid covers that
    // case.
    if (event.innerEvents.isEmpty()) return
    // Date spans list inner events day by day, from this occurrence to the span end worked out for
    // it.
    if (event.kind.isDateSpan) {
        // Multi-day span: inner events shown per day, from this occurrence to the span's end.
        InnerEventDaysCard(
            innerEvents = occurrenceInnerEvents,
            spanStart = occurrence,
            spanEnd = event.spanEndDateFor(occurrence),
            onAdd = onAddInnerEvent,
            modifier = Modifier.helpTopic("page.inner"),
            onInnerClick = onInnerEventClick,
        )
    } else {
        // Single-day: inner events laid out against the event's start time and duration.
        val state by editState::editState
        // Single-day events lay the inner events against the edit state's start and duration.
        // scheduledInners is given both the series' inner events and this occurrence's instances.
        InnerEventsScheduleCard(
            innerEvents = scheduledInners(event.innerEvents, occurrenceInnerEvents),
            outerStart = state.startTime,
            outerDuration = state.duration,
            onAdd = onAddInnerEvent,
            modifier = Modifier.helpTopic("page.inner"),
            onInnerClick = remember(onInnerEventClick, occurrence) {
                { inner: EventSeries -> onInnerEventClick(EventInstance(inner, occurrence)) }
            },
        )
    }
}

/**
 * Notes card — the event's note folder for this occurrence. Shown only when [hasNotes] is set
 * and a [notesStore] exists; [onNotesChanged] runs after a change so the page re&#8209;reads.
 * [tagNotes] and [onOpenTag] are passed through to the card.
 */
@Composable
private fun EventNotesCard(
    notesStore: EventNotesStore?,
    hasNotes: Boolean,
    event: EventSeries,
    isRecurring: Boolean,
    occurrence: LocalDate,
    tagNotes: List<TagNoteGroup>,
    onOpenTag: (EventTag) -> Unit,
    onNotesChanged: () -> Unit,
) {
    // With no store there is nothing to read notes from, so the card is skipped even when tag
    // notes exist.
    val notesStore = notesStore ?: return
    // With no notes, the Notes tile in the add-details grid offers to add one.
    if (!hasNotes) return
    // Notes are filed per occurrence folder, so each date of a repeating event shows its own
    // notes.
    val folder = occurrenceFolder(event, occurrence)
    NotesDetailCard(
        eventTitle = event.title,
        isRecurring = isRecurring,
        occurrence = folder,
        store = notesStore,
        onChanged = onNotesChanged,
        eventId = event.id,
        modifier = Modifier.helpTopic("page.notes"),
        tagNotes = tagNotes,
        onEditTag = onOpenTag,
    )
}

// "DETAILS" block of the event page; shown only when there is a description to show or other details.
@Composable
private fun EventDetailsSection(
    includeDescription: Boolean,
    locationAsMapCard: Boolean,
    hasOtherDetails: Boolean,
    descriptionTextState: MutableState<String>,
    repeats: Boolean,
    repeatEditing: RepeatEditing,
    event: EventSeries,
    occurrence: LocalDate,
    ruleToNL: (String, LocalDate) -> String,
    tick: LocalTime?,
    linksCard: @Composable () -> Unit,
    phoneNumbersCard: @Composable () -> Unit,
    alertsCard: @Composable () -> Unit,
    tasksCard: @Composable () -> Unit,
    sharingMembers: List<SharingMember>,
    declinedBy: Set<String>,
    peerVariants: List<EventSeries>,
    onAddVariant: () -> Unit,
    onOpenEvent: (EventInstance) -> Unit,
    baseEvent: EventSeries?,
    innerEventsCard: @Composable () -> Unit,
    notesCard: @Composable () -> Unit,
    showDescriptionEditorState: MutableState<Boolean>,
    showLocationSheetState: MutableState<Boolean>,
    showPeopleSheetState: MutableState<Boolean>,
    sharedEventState: MutableState<SharedEvent?>,
    refreshAllowance: () -> Unit,
    showInvitesScreenState: MutableState<Boolean>,
    externalCalendarsState: State<ExternalCalendarsOptions?>,
    showExternalCalendarsSheetState: MutableState<Boolean>,
) {
    // Local delegates over the holders, so the rows below can open their sheets by assigning true.
    val descriptionText by descriptionTextState
    var showDescriptionEditor by showDescriptionEditorState
    var showLocationSheet by showLocationSheetState
    var showPeopleSheet by showPeopleSheetState
    val sharedEvent by sharedEventState
    var showInvitesScreen by showInvitesScreenState
    val externalCalendars by externalCalendarsState
    var showExternalCalendarsSheet by showExternalCalendarsSheetState

    // && binds tighter than ||, so the block shows when there is a description to preview or when
    // there are other details. The wide card passes includeDescription false, so only other
    // details can bring the block up there.
    if (includeDescription && descriptionText.isNotBlank() || hasOtherDetails) {
        Column {
            SectionLabel("DETAILS")
            // The preview opens the description editor when tapped. In the wide card the left
            // pane's description panel is used instead.
            if (includeDescription && descriptionText.isNotBlank()) {
                DescriptionPreviewCard(
                    descriptionText,
                    Modifier.helpTopic("page.description"),
                    remember { { showDescriptionEditor = true } },
                )
            }
            // The repeats card is shown only for a series that repeats more than once.
            if (repeats) {
                RepeatsCardSection(repeatEditing, event, occurrence, ruleToNL, tick)
            }
            linksCard()
            phoneNumbersCard()
            alertsCard()
            tasksCard()
            // The phone page shows the location as a row and the wide card as a map card. Both
            // open the location sheet.
            event.location?.let { location ->
                if (locationAsMapCard) {
                    LocationMapCard(
                        location,
                        Modifier.helpTopic("page.location"),
                        remember { { showLocationSheet = true } },
                    )
                } else {
                    LocationValueRow(
                        location,
                        Modifier.helpTopic("page.location"),
                        remember { { showLocationSheet = true } },
                    )
                }
            }
            // The value line is built from the members, the event and who declined it. Tapping
            // opens the people sheet.
            if (sharingMembers.isNotEmpty()) {
                DetailValueRow(
                    Res.drawable.users,
                    "PEOPLE",
                    peopleRowValue(sharingMembers, event, declinedBy),
                    Modifier.helpTopic("page.people"),
                    remember { { showPeopleSheet = true } },
                )
            }
            // The row appears only while a shared record exists. Tapping reads the allowance again
            // before opening the invites screen.
            sharedEvent?.let { shared ->
                DetailValueRow(
                    Res.drawable.link_2,
                    "INVITES",
                    inviteRowSummary(shared),
                    Modifier.helpTopic("page.invites"),
                    remember {
                        {
                            refreshAllowance()
                            showInvitesScreen = true
                        }
                    },
                )
            }
            // Shown only when the options have loaded and report a shared calendar. Otherwise the
            // External Calendar tile is offered.
            externalCalendars?.takeIf { it.isShared }?.let { options ->
                DetailValueRow(
                    Res.drawable.calendar_sync,
                    "EXTERNAL CALENDAR",
                    options.summary,
                    Modifier.helpTopic("tile.external"),
                    remember { { showExternalCalendarsSheet = true } },
                )
            }
            // Variants of this event, with an add action and a tap that opens a variant on the
            // same date.
            if (peerVariants.isNotEmpty()) {
                VariantsDetailCard(
                    event,
                    ruleToNL,
                    onAddVariant,
                    remember(onOpenEvent, occurrence) {
                        { variant: EventSeries -> onOpenEvent(EventInstance(variant, occurrence)) }
                    },
                    modifier = Modifier.helpTopic("page.variants"),
                )
            }
            // A variant shows its family through its base. Tapping another version opens it on the
            // viewed date.
            if (baseEvent != null) {
                VariantFamilyCard(
                    event,
                    baseEvent,
                    ruleToNL,
                    onAddVariant,
                    remember(onOpenEvent, occurrence) {
                        { variant: EventSeries -> onOpenEvent(EventInstance(variant, occurrence)) }
                    },
                    Modifier.helpTopic("page.other-versions"),
                )
            }
            // The inner events and notes cards come last and show only when they have content.
            innerEventsCard()
            notesCard()
        }
    }
}

// Opens the add/remove modal when a rule resolver is present, otherwise the calendar preview.
@Composable
private fun EventOccurrencesButton(
    resolveRuleForMonth: Function3<*, *, *, *>?,
    colors: CalendarColors,
    onAddRemove: () -> Unit,
    onPreview: () -> Unit,
    bodyFont: FontFamily,
) {
    // The resolver is only tested for null; its type arguments do not matter here.
    val outlineBorder =
        BorderStroke(1.5.dp, colors.accent)

    // The same click can open two different modals, and EventDetailContent also requires the
    // resolver before it composes the add/remove modal.
    OutlinedButton(
        onClick = {
            if (resolveRuleForMonth != null) onAddRemove()
            else onPreview()
        },
        modifier = Modifier
            .helpTopic("page.occurrences")
            .fillMaxWidth()
            .height(50.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = colors.accent,
        ),
        border = outlineBorder
    ) {
        Text(
            "View & Edit Occurrences",
            fontFamily = bodyFont,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

// ── Edit & Delete row ─────────────────────────────────────────────────────────

@Composable
internal fun EventEditDeleteRow(
    controller: EventDetailController,
    colors: CalendarColors,
    bodyFont: FontFamily,
    onDelete: () -> Unit,
) {
    // The two buttons share the row equally. Edit goes straight to the controller, while Delete
    // only raises the confirmation flag passed as onDelete.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Edit
        OutlinedButton(
            onClick = { controller.openEditor() },
            modifier = Modifier
                .weight(1f)
                .helpTopic("page.edit")
                .height(50.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = colors.text,
            ),
            border = BorderStroke(1.dp, colors.border)
        ) {
            Text(
                "Edit",
                fontFamily = bodyFont,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        // Delete asks for confirmation first
        Button(
            onClick = onDelete,
            modifier = Modifier
                .weight(1f)
                .helpTopic("page.delete")
                .height(50.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = colors.accent,
            )
        ) {
            Text(
                "Delete",
                fontFamily = bodyFont,
                color = colors.onAccent,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/*
 * Body of the event detail view: the page layout (invite copy, wide modal card or
 * phone page) and the pickers, sheets and dialogs that open over it.
 */

/**
 * The time block under the title: this occurrence's date, the Change Date chip, then the start
 * and end boxes with the duration and the day's other times, the span's dates, or the all-day line.
 * An invite copy opens none of the pickers.
 */
@Composable
private fun EventDetailHero(
    controller: EventDetailController,
    event: EventSeries,
    inviteCopy: InviteCopyLook?,
    dayTimes: List<EventInstance>,
    onOpenEvent: (EventInstance) -> Unit,
    occurrence: LocalDate,
    onOpenEditor: () -> Unit,
    colors: CalendarColors,
    bodyFont: FontFamily,
    editState: EventDetailEditState,
    onChangeDate: () -> Unit,
    onStartTime: () -> Unit,
    onEndTime: () -> Unit,
    onDuration: () -> Unit,
) {
    // Everything in the hero is centred under the title.
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // This occurrence: header over the occurrence's date.
        Column(Modifier.helpTopic("page.occurrence"), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "THIS OCCURRENCE", color = colors.muted,
                fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.5.sp,
                fontFamily = bodyFont,
            )
            Spacer(Modifier.height(6.dp))
            // The viewed occurrence's date, not the series start.
            Text(
                occurrence.formatOccurrence(), color = colors.text,
                fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = bodyFont,
            )
        }
        // Hidden for date spans and invites.
        if (controller.canMoveDay && !event.kind.isDateSpan && inviteCopy == null) {
            // Shown only when the controller allows moving the day, the event is not a date span
            // and the page is not an invite copy.
            Spacer(Modifier.height(12.dp))
            OutlineChip(
                "Change Date", onChangeDate,
                Modifier.anchorsPicker().helpTopic("page.change-date"),
                Icons.Outlined.CalendarMonth,
            )
        }
        // A timed event gets the time boxes even when its kind is a date span. The span section
        // below is reached only by all-day events.
        if (!event.allDay) {
            Spacer(Modifier.height(20.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Both boxes follow the picker's 12- or 24-hour setting.
                val hour12 = LocalTimePickerClock.current.uses12Hour
                // The end can cross midnight, which only the END box shows; START always passes 0.
                val end = editState.startTime.plusDuration(editState.duration)
                // Each clock comes from its own anchor. It is non-null only when the time is shown
                // in another zone as well.
                val startClock = otherClockFor(editState.startAnchorOf(event), editState.startTime)
                val endClock = otherClockFor(editState.endAnchorOf(event), end.time)
                // Both boxes reserve the day line when either clock lands on another day.
                val reserveClock = listOfNotNull(startClock, endClock).any { it.dayDifference != 0 }
                // The help topic gains the other-zone note only when either box shows another
                // clock.
                val pairHelp = Modifier.helpTopic(
                    "page.start-end",
                    setOfNotNull(if (startClock != null || endClock != null) "the time was set in another zone" else null),
                )
                // Taps are ignored for invites, so the pickers never open on them.
                TimeBox(
                    "START", editState.startTime.formatClockDigits(hour12), 0, Modifier.weight(1f).then(pairHelp),
                    { if (inviteCopy == null) onStartTime() },
                    editState.startTime.periodSuffixOrNull(hour12), zoneTagFor(editState.startAnchorOf(event), editState.endAnchorOf(event)), startClock,
                    reserveDayLine = reserveClock,
                )
                // An end past midnight shows its day offset: a 23:00 start with 2 hours gives
                // 01:00 with a one-day offset. The zone tag compares the end anchor with the start
                // anchor, the reverse of the START box.
                TimeBox(
                    "END", end.time.formatClockDigits(hour12), end.daysOffset, Modifier.weight(1f).then(pairHelp),
                    { if (inviteCopy == null) onEndTime() },
                    end.time.periodSuffixOrNull(hour12), zoneTagFor(editState.endAnchorOf(event), editState.startAnchorOf(event)), endClock,
                    reserveDayLine = reserveClock,
                )
            }
            Spacer(Modifier.height(12.dp))
            // Tapping the duration opens its picker, except on an invite copy.
            DurationBox(editState.duration, Modifier.helpTopic("page.duration")) {
                if (inviteCopy == null) onDuration()
            }
            // An overridden anchor with no other-zone clock shown gets a note with its original time.
            val shownEnd = editState.startTime.plusDuration(editState.duration).time
            // The note shows an anchor's original time only when the anchor was overridden and no
            // other-zone clock already shows it.
            editState.startAnchorOf(event).takeIf {
                it.hasOverride && otherClockFor(it, editState.startTime) == null
            }?.let {
                Spacer(Modifier.height(12.dp))
                OriginalTimeNote(it)
            }
            // The end anchor gets the same test, against the end time worked out from start plus
            // duration.
            editState.endAnchorOf(event).takeIf {
                it.hasOverride && otherClockFor(it, shownEnd) == null
            }?.let {
                Spacer(Modifier.height(12.dp))
                OriginalTimeNote(it)
            }
            // The strip lists the day's other times of this event and marks the one being shown.
            TodaysTimesStrip(
                dayTimes,
                controller.shownAt,
                onOpenEvent,
                Modifier.padding(top = 16.dp).helpTopic("page.todays-times"),
            )
        } else if (event.kind.isDateSpan) {
            // Reached by all-day date spans only. The end date is worked out for this occurrence,
            // and the section can open the editor.
            Spacer(Modifier.height(20.dp))
            // The span end is worked out for this occurrence, not taken from the series start.
            SpanDateSection(occurrence, event.spanEndDateFor(occurrence), onOpenEditor)
        } else {
            // Any other all-day event gets a dimmed italic line instead of times.
            Text(
                "All-Day Event", color = colors.text, fontSize = 14.sp,
                fontFamily = bodyFont, fontWeight = FontWeight.SemiBold,
                fontStyle = FontStyle.Italic, modifier = Modifier.alpha(0.6f),
            )
        }
    }
}

/**
 * The "add details" tiles: one dashed tile for each detail the event doesn't have yet, laid out
 * [columns] to a row. An invite copy offers only what belongs to the viewer's own copy: alerts and
 * notes.
 */
@Composable
private fun EventAddDetailsSection(
    columns: Int,
    compact: Boolean,
    inviteCopy: InviteCopyLook?,
    eventDefaults: EventDefaultAlerts,
    hasNotes: Boolean,
    event: EventSeries,
    eventColor: Color,
    onColour: () -> Unit,
    currentAlerts: TreeSet<EventAlert>,
    controller: EventDetailController,
    occurrence: LocalDate,
    alarmState: AddAlertUiState,
    setAlarmState: (AddAlertUiState) -> Unit,
    onShowAlarm: () -> Unit,
    onNotes: () -> Unit,
    currentLinks: List<EventLink>,
    setLinksStep: (LinksStep?) -> Unit,
    currentPhoneNumbers: List<PhoneNumber>,
    setPhoneNumbersStep: (PhoneNumbersStep?) -> Unit,
    onAddInnerEvent: () -> Unit,
    repeats: Boolean,
    takesTasks: Boolean,
    tasksUi: TasksUi,
    peerVariants: List<EventSeries>,
    descriptionText: String,
    onDescription: () -> Unit,
    repeatEditing: RepeatEditing,
    onLocation: () -> Unit,
    onAddVariant: () -> Unit,
    sharedEvent: SharedEvent?,
    inviteAllowance: InviteAllowance?,
    onInviteUpgrade: () -> Unit,
    onInvite: (InviteSheetTarget?) -> Unit,
    externalCalendars: ExternalCalendarsOptions?,
    onExternalCalendars: () -> Unit,
) {
    // An invite copy offers only what the viewer keeps on their own copy: the Alerts and Notes
    // tiles. Every other tile below requires own.
    val own = inviteCopy == null
    // Tiles are collected first so the grid can be split into rows, and so an empty list can skip
    // the section.
    val tiles = buildList<@Composable (Modifier) -> Unit> {
        // The colour tile is offered on the viewer's own events whether or not a colour is set.
        if (own) add { m -> EventColourTile(eventColor, m, onColour) }
        // Offered only when there are no alerts and no defaults. The tap seeds the alarm sheet for
        // a new alert before opening it.
        if (currentAlerts.isEmpty() && eventDefaults.isEmpty()) add { m ->
            GhostTile(Res.drawable.bell, "Alerts", m) {
                setAlarmState(
                    alertSheetFor(null, event.title, currentAlerts, event.duration, controller.shownStart, occurrence),
                )
                onShowAlarm()
            }
        }
        // Offered on invite copies too, since notes belong to the viewer.
        if (!hasNotes) add { m -> GhostTile(Res.drawable.message_2, "Notes", m, onNotes) }
        // Tested on the loaded description text, so an event whose notes have not loaded yet can
        // show the tile for a moment.
        if (own && descriptionText.isBlank()) add { m -> GhostTile(Res.drawable.notebook_pen, "Description", m, onDescription) }
        // Offered only for events that do not already repeat more than once; it opens the repeat
        // sheet.
        if (own && !repeats) add { m -> GhostTile(Res.drawable.repeat, "Repeat", m) { repeatEditing.showRepeatSheet = true } }
        if (own && event.location == null) add { m -> GhostTile(Res.drawable.map_pin, "Location", m, onLocation) }
        // Needs both tasks allowed for the kind and none showing.
        if (own && takesTasks && tasksUi.showing.isEmpty()) add { m -> GhostTile(Icons.Outlined.Checklist, "Tasks", m) { tasksUi.openNew() } }
        if (own && currentLinks.visible.isEmpty()) add { m -> GhostTile(Res.drawable.link_2, "Links", m) { setLinksStep(LinksStep.List) } }
        if (own && currentPhoneNumbers.isEmpty()) add { m ->
            GhostTile(Res.drawable.phone, "Phone Numbers", m) { setPhoneNumbersStep(PhoneNumbersStep.List) }
        }
        if (own && event.innerEvents.isEmpty()) add { m -> GhostTile(Res.drawable.nested_squares, "Inner Events", m, onAddInnerEvent) }
        // Counts only peer variants, so an event with other kinds of variants still gets the tile.
        if (own && peerVariants.isEmpty()) add { m -> GhostTile(Res.drawable.copy, "Variants", m, onAddVariant) }
        // A plan with no invites at all offers the upgrade instead of the invite sheet.
        if (own && sharedEvent == null) add { m ->
            GhostTile(Res.drawable.mail_plus, "Invite People", m) {
                if (inviteAllowance != null && inviteAllowance.limit == 0) onInviteUpgrade() else onInvite(null)
            }
        }
        // Offered once the options have loaded and report no shared calendar. Null options, still
        // loading or with no repository, show no tile.
        if (own && externalCalendars != null && !externalCalendars.isShared) add { m ->
            GhostTile(Res.drawable.calendar_sync, "External Calendar", m, onExternalCalendars)
        }
    }
    // With every detail already present nothing is drawn, not even the label.
    if (tiles.isEmpty()) return
    Column(Modifier.fillMaxWidth().helpTopic("page.add-details")) {
        SectionLabel("ADD DETAILS")
        // The phone page packs its tiles closer than the wide card.
        val gap = if (compact) 8.dp else 10.dp
        Spacer(Modifier.height(gap))
        // Ten tiles at four columns give rows of 4, 4 and 2. A columns value below 1 is treated as
        // 1 for the split.
        tiles.chunked(columns.coerceAtLeast(1)).forEach { row ->
            Row(
                Modifier.fillMaxWidth().padding(bottom = gap),
                horizontalArrangement = Arrangement.spacedBy(gap),
            ) {
                // In the 4, 4, 2 example the last row gets two empty cells, so its tiles keep the
                // width of the others.
                row.forEach { tile -> tile(Modifier.weight(1f)) }
                // Empty cells keep the last row's tiles the width of the others.
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** The viewer's own part of an invite copy: the cards they keep on it and the tiles to add more. */
@Composable
private fun InviteCopyAddDetails(
    linksCard: @Composable () -> Unit,
    phoneNumbersCard: @Composable () -> Unit,
    alertsCard: @Composable () -> Unit,
    innerEventsCard: @Composable () -> Unit,
    notesCard: @Composable () -> Unit,
    tagsBlock: @Composable () -> Unit,
    addDetailsBlock: @Composable (Int, Boolean) -> Unit,
) {
    // On an invite copy the viewer's own cards come first, alerts and notes on top, then the
    // compact add-details grid.
    Column(Modifier.fillMaxWidth()) {
        alertsCard()
        notesCard()
        linksCard()
        phoneNumbersCard()
        innerEventsCard()
        tagsBlock()
        Spacer(Modifier.height(12.dp))
        addDetailsBlock(3, true)
    }
}

@Composable
internal fun EventDetailContent(
    expanded: Boolean,
    subPanel: SubPanelHostState,
    colors: CalendarColors,
    inviteCopy: InviteCopyLook?,
    event: EventSeries,
    onClose: () -> Unit,
    heroBlock: @Composable () -> Unit,
    occurrence: LocalDate,
    eventColor: Color,
    resolveRuleForMonth: ((String, LocalDate, Month) -> Set<LocalDate>)?,
    saveToSeries: (EventSeries) -> Unit,
    matchingDates: Set<LocalDate>,
    onEdit: (EventSeries) -> Unit,
    controller: EventDetailController,
    repository: EventRepository?,
    linkScope: CoroutineScope,
    ruleToNL: (String, LocalDate) -> String,
    notesStore: EventNotesStore?,
    sharedEventState: MutableState<SharedEvent?>,
    onRedeemCode: () -> Unit,
    sharingMembers: List<SharingMember>,
    declinedBy: Set<String>,
    onResend: (String) -> Unit,
    checkClash: suspend (SharingMember) -> String?,
    availableTags: List<EventTag>,
    repeatEditing: RepeatEditing,
    onAddTag: (String, Colour) -> EventTag?,
    currentTheme: ThemeColourTransformer.Theme,
    onStorageFull: () -> Unit,
    descriptionTextState: MutableState<String>,
    alarmStateHolder: MutableState<AddAlertUiState>,
    tasksUi: TasksUi,
    onParseNl: (String) -> String?,
    onValidateDsl: (String) -> Boolean,
    onExpandRule: (String, LocalDate, LocalDate) -> List<LocalDate>,
    tick: LocalTime?,
    linksCard: @Composable () -> Unit,
    phoneNumbersCard: @Composable () -> Unit,
    alertsCard: @Composable () -> Unit,
    innerEventsCard: @Composable () -> Unit,
    notesCard: @Composable () -> Unit,
    tagsBlock: @Composable () -> Unit,
    addDetailsBlock: @Composable (Int, Boolean) -> Unit,
    titleBlock: @Composable () -> Unit,
    occurrencesButton: @Composable () -> Unit,
    editDeleteRow: @Composable () -> Unit,
    showDescriptionEditorState: MutableState<Boolean>,
    detailsBlock: @Composable (Boolean, Boolean) -> Unit,
    showDatePickerState: MutableState<Boolean>,
    pendingMoveState: MutableState<LocalDate?>,
    editStateDelegate: EventDetailController,
    showStartTimePickerState: MutableState<Boolean>,
    showEndTimePickerState: MutableState<Boolean>,
    showDurationPickerState: MutableState<Boolean>,
    showAddRemoveModalState: MutableState<Boolean>,
    showCalendarPreviewState: MutableState<Boolean>,
    showLocationSheetState: MutableState<Boolean>,
    showExternalCalendarsSheetState: MutableState<Boolean>,
    externalCalendarsState: State<ExternalCalendarsOptions?>,
    exportRefreshState: MutableState<Int>,
    showInviteSheetState: MutableState<Boolean>,
    linkBusyState: MutableState<Boolean>,
    linkErrorState: MutableState<String?>,
    inviteSheetTargetState: MutableState<InviteSheetTarget?>,
    inviteAllowanceState: MutableState<InviteAllowance?>,
    showInvitesScreenState: MutableState<Boolean>,
    showInviteUpgradeState: MutableState<Boolean>,
    showAnyoneSheetState: MutableState<Boolean>,
    showPeopleSheetState: MutableState<Boolean>,
    showTagPickerState: MutableState<Boolean>,
    showColourSheetState: MutableState<Boolean>,
    pendingColourState: MutableState<Colour?>,
    showNotesSheetState: MutableState<Boolean>,
    notesRefreshState: MutableState<Int>,
    linksStepState: MutableState<LinksStep?>,
    currentLinksState: MutableState<List<EventLink>>,
    onLinksChange: (List<EventLink>) -> Unit,
    phoneNumbersStepState: MutableState<PhoneNumbersStep?>,
    currentPhoneNumbersState: MutableState<List<PhoneNumber>>,
    onPhoneNumbersChange: (List<PhoneNumber>) -> Unit,
    clipboard: ClipboardManager,
    eventDatesAhead: List<LocalDate>,
    today: LocalDate,
    linkNoticeState: MutableState<String?>,
    phoneRequestsState: MutableState<List<PhoneRequest>>,
    openPersonState: MutableState<com.ralrazo.sharing.eventlink.Invite?>,
    showGuestListSheetState: MutableState<Boolean>,
    showAlarmScreenState: MutableState<Boolean>,
    currentAlertsDelegate: EventDetailController,
    disabledDefaultsDelegate: EventDetailController,
) {
    // Local delegates over the holders passed in. Reading subscribes this composable to each
    // holder, and assigning writes through to the same holder EventDetailView and the helpers use.
    var showDescriptionEditor by showDescriptionEditorState
    var showDatePicker by showDatePickerState
    var pendingMove by pendingMoveState
    // Read through the controller, so the pickers start from the edited times, not the saved ones.
    val editState by editStateDelegate::editState
    var showStartTimePicker by showStartTimePickerState
    var showEndTimePicker by showEndTimePickerState
    var showDurationPicker by showDurationPickerState
    var showAddRemoveModal by showAddRemoveModalState
    var showCalendarPreview by showCalendarPreviewState
    var showLocationSheet by showLocationSheetState
    var showExternalCalendarsSheet by showExternalCalendarsSheetState
    val externalCalendars by externalCalendarsState
    var exportRefresh by exportRefreshState
    var showInviteSheet by showInviteSheetState
    val linkBusy by linkBusyState
    val linkError by linkErrorState
    var inviteSheetTarget by inviteSheetTargetState
    val inviteAllowance by inviteAllowanceState
    var showInvitesScreen by showInvitesScreenState
    var showInviteUpgrade by showInviteUpgradeState
    var showAnyoneSheet by showAnyoneSheetState
    var showPeopleSheet by showPeopleSheetState
    var showTagPicker by showTagPickerState
    var showColourSheet by showColourSheetState
    var pendingColour by pendingColourState
    var showNotesSheet by showNotesSheetState
    var notesRefresh by notesRefreshState
    var linksStep by linksStepState
    val currentLinks by currentLinksState
    var phoneNumbersStep by phoneNumbersStepState
    val currentPhoneNumbers by currentPhoneNumbersState
    val linkNotice by linkNoticeState
    val phoneRequests by phoneRequestsState
    var openPerson by openPersonState
    var showGuestListSheet by showGuestListSheetState
    var showAlarmScreen by showAlarmScreenState
    val sharedEvent by sharedEventState
    val descriptionText by descriptionTextState
    // The alarm screen edits this holder directly while it is open.
    var alarmState by alarmStateHolder

    // Back pops an open sub-panel; enabled only on a wide screen with a sub-panel open.
    PlatformBackHandler(expanded && subPanel.isOpen) { subPanel.onBack() }

    // Wide screens leave the backdrop unpainted; otherwise the page takes the background colour.
    Box(
        modifier = Modifier.fillMaxSize().then(
            if (expanded) Modifier else Modifier.background(colors.bg),
        ),
        contentAlignment = Alignment.TopStart,
    ) {
        // An invite copy gets its own layout whatever the window size. The hero is passed in as
        // its time block.
        if (inviteCopy != null) {
            InviteCopyLayout(
                look = inviteCopy,
                location = event.location?.displayText,
                expanded = expanded,
                onClose = onClose,
                times = heroBlock,
            ) {
                // The viewer's own cards and tiles fill the body of the invite layout.
                InviteCopyAddDetails(
                    linksCard, phoneNumbersCard, alertsCard, innerEventsCard, notesCard, tagsBlock, addDetailsBlock,
                )
            }
        } else if (expanded) {
            // Wide screens: a centred, size-capped card with a two-pane body.
            Box(
                modifier = Modifier.fillMaxSize().padding(26.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The card is capped at 1010 by 720 dp and centred; on smaller windows it fills
                // what is there.
                Column(
                    modifier = Modifier
                        .widthIn(max = 1010.dp)
                        .heightIn(max = 720.dp)
                        .fillMaxSize()
                        .clip(RoundedCornerShape(16.dp))
                        .background(colors.bg)
                        // Absorbs taps on the card.
                        .clickable(remember { MutableInteractionSource() }, null) {},
                ) {
                    Box(modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.fillMaxWidth()) {
                            Spacer(Modifier.height(20.dp))
                            titleBlock()
                        }
                        // The close button sits over the top-right corner of the title area, so it
                        // does not push the title off centre.
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(top = 14.dp, end = 16.dp)
                                .size(30.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .border(1.dp, colors.border, RoundedCornerShape(8.dp))
                                .clickable(onClick = onClose),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The icon is tinted with the muted colour and labelled Close.
                            Icon(painterResource(Res.drawable.x), "Close", Modifier.size(14.dp), colors.muted)
                        }
                        // The help button is placed beside the close button.
                        DetailHelpButtonBesideClose()
                    }
                    // The body splits into a fixed 400 dp left pane and a right pane that takes
                    // the rest.
                    Row(modifier = Modifier.weight(1f)) {
                        // The left pane holds what doesn't scroll: notices, times, the occurrences
                        // button, the description panel and the edit/delete row.
                        Column(
                            modifier = Modifier
                                .width(400.dp)
                                .fillMaxHeight()
                                .padding(horizontal = 24.dp, vertical = 18.dp),
                        ) {
                            // Conflict and partner-calendar notices sit above the times so they
                            // are seen before any edit.
                            CopyConflictNotices(
                                event,
                                Modifier.padding(bottom = 14.dp).helpTopic("page.copy-conflict"),
                            )
                            PartnerCalendarNotices(event, Modifier.padding(bottom = 14.dp))
                            heroBlock()
                            Spacer(Modifier.height(14.dp))
                            occurrencesButton()
                            Spacer(Modifier.height(14.dp))
                            // The description panel takes the pane's remaining height, pushing the
                            // edit/delete row to the bottom.
                            DescriptionFillPanel(
                                descriptionText,
                                { showDescriptionEditor = true },
                                Modifier.weight(1f).fillMaxWidth().helpTopic("page.description"),
                            )
                            Spacer(Modifier.height(14.dp))
                            editDeleteRow()
                        }
                        // A 1 dp divider between the two panes.
                        Box(Modifier.width(1.dp).fillMaxHeight().background(colors.divider))
                        // The right pane scrolls by itself. Its state drives the fade shown while
                        // more content is below.
                        val rightScroll = rememberScrollState()
                        Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                            Column(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .verticalScroll(rightScroll)
                                    .padding(horizontal = 24.dp, vertical = 18.dp),
                            ) {
                                // The wide card shows the location as a map card and leaves the
                                // description to the left pane.
                                detailsBlock(false, true)
                                Spacer(Modifier.height(4.dp))
                                tagsBlock()
                                Spacer(Modifier.height(20.dp))
                                // Four tiles to a row in the right pane, at the wider gap.
                                addDetailsBlock(4, false)
                            }
                            // Fade at the bottom while more content is below.
                            if (rightScroll.canScrollForward) {
                                Box(
                                    Modifier
                                        .align(Alignment.BottomCenter)
                                        .fillMaxWidth()
                                        .height(30.dp)
                                        .background(
                                            Brush.verticalGradient(
                                                0f to Color.Transparent,
                                                1f to Color.Black.copy(alpha = 0.16f),
                                            ),
                                        ),
                                )
                            }
                            // Sub-panels open over the right pane only, leaving the left pane
                            // visible.
                            SubPanelOverlay(subPanel)
                        }
                    }
                }
            }
        } else {
            // The phone page scrolls as one column. The help button below is given the same scroll
            // state.
            val pageScroll = rememberScrollState()
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(pageScroll)
                    .padding(horizontal = 20.dp),
            ) {
                // The strip sits above the title on the phone page; the wide card has its close
                // and help buttons instead.
                DetailTopStrip()
                titleBlock()
                CopyConflictNotices(event, Modifier.padding(top = 14.dp).helpTopic("page.copy-conflict"))
                PartnerCalendarNotices(event, Modifier.padding(top = 14.dp))
                Spacer(Modifier.height(18.dp))
                heroBlock()
                // The phone page shows the description preview and the location as a row.
                detailsBlock(true, false)
                Spacer(Modifier.height(4.dp))
                tagsBlock()
                Spacer(Modifier.height(20.dp))
                // Three tiles to a row with the compact gap.
                addDetailsBlock(3, true)
                Spacer(Modifier.height(8.dp))
                // On the phone page the occurrences button comes after the add-details tiles, not
                // beside the times.
                occurrencesButton()
                Spacer(Modifier.height(24.dp))
                HorizontalDivider(color = colors.divider)
                Spacer(Modifier.height(20.dp))
                editDeleteRow()
                Spacer(Modifier.height(40.dp))
            }
            // Placed outside the scrolling column and given its scroll state.
            DetailHelpButton(pageScroll)
        }

        // The picker opens on the viewed occurrence and is coloured with the event colour.
        if (showDatePicker) {
            SingleDatePicker(
                occurrence,
                eventColor,
                rememberCalendarToday(),
                { showDatePicker = false },
                { picked ->
                    showDatePicker = false
                    // Picking the same date closes without a move; another date waits for the
                    // hours dialog.
                    if (picked != occurrence) pendingMove = picked
                },
            )
        }

        // Confirms moving the occurrence to the picked date, keeping its hours.
        pendingMove?.let { day ->
            val hours = formatEventTimeRange(controller.currentEvent())
            // Both lines use the same hours, because a move changes only the date. A blank edited
            // title reads as 'This event'.
            ConfirmHoursDialog(
                editState.title.ifBlank { "This event" },
                "${formatOccurrenceShort(day)}, $hours",
                "${formatOccurrenceShort(occurrence)}, $hours",
                {
                    // The move is made through the controller and only then is the pending date
                    // cleared. Cancelling only clears it.
                    controller.moveTo(day)
                    pendingMove = null
                },
                { pendingMove = null },
                true,
            )
        }

        // The start cannot be pushed to another day from this picker.
        if (showStartTimePicker) {
            var resolvedStart: DateTimeAnchor? = null
            // The picker gets the viewed date, the start anchor and the event's location. The
            // anchor it reports is handed to onStartTimePicked with the picked time.
            EventTimePickerDialog(
                initialTime = editState.startTime,
                dayOffsetMode = DayOffsetMode.DONT_ALLOW_DAYS,
                onDismissRequest = { showStartTimePicker = false },
                onTimeSelected = { picked ->
                    onEdit(editState.onStartTimePicked(occurrence, picked, resolvedStart, controller))
                    showStartTimePicker = false
                },
                date = occurrence,
                onAnchorResolved = { resolvedStart = it },
                initialAnchor = editState.startAnchorOf(event),
                location = event.location,
            )
        }

        // The end may be pushed to later days, and its picker is dated on the day the end falls
        // on.
        if (showEndTimePicker) {
            var resolvedEnd: DateTimeAnchor? = null
            // The end's day offset is worked out from the start and duration. An end that crosses
            // midnight dates the picker on the following day.
            val endOffset = endDayOffset(occurrence, editState.startTime, null, editState.duration)
            // The dialog opens with the offset TimeSync says was chosen for this end, and it is
            // told the end comes after the start.
            EventTimePickerDialog(
                initialTime = endTimeFromState(editState),
                initialDayOffset = TimeSync.endOffsetAsChosen(
                    endTimeFromState(editState), endOffset, editState.startTime,
                ),
                dayOffsetMode = DayOffsetMode.ALLOW_PLUS_DAYS,
                onDismissRequest = { showEndTimePicker = false },
                onTimeSelected = { picked ->
                    onEdit(editState.onEndTimePicked(occurrence, event, picked, resolvedEnd, controller))
                    showEndTimePicker = false
                },
                endsAfter = editState.startTime,
                date = occurrence.plus(endOffset, DateTimeUnit.DAY),
                onAnchorResolved = { resolvedEnd = it },
                isStart = false,
                initialAnchor = editState.endAnchorOf(event),
                location = event.location,
            )
        }

        // The picker is given the start time; the picked duration goes through onDurationPicked
        // before the save.
        if (showDurationPicker) {
            DurationPickerDialog(
                editState.duration,
                { showDurationPicker = false },
                { picked ->
                    onEdit(editState.onDurationPicked(occurrence, event, picked, controller))
                    showDurationPicker = false
                },
                startTime = editState.startTime,
            )
        }

        // Requires the resolver as well as the flag, the same resolver the occurrences button
        // tested.
        if (showAddRemoveModal && resolveRuleForMonth != null) {
            // Resolve against the base variant when there is one.
            val trueBaseEvent = event.baseVariantEvent ?: event
            // Changes come back as rules by event id and are applied by applyRuleUpdates against
            // that base and its variants.
            AddRemoveEventsModal(
                colors,
                trueBaseEvent,
                occurrence,
                resolveRuleForMonth,
                { showAddRemoveModal = false },
                { changes -> applyRuleUpdates(trueBaseEvent, saveToSeries, showAddRemoveModalState, changes) },
            )
        }

        if (showCalendarPreview) {
            // Recomputed only when the dates or the accent colour change. With no dates no
            // highlight is drawn.
            val highlights: List<CalendarHighlight> = remember(matchingDates, colors.accent) {
                if (matchingDates.isEmpty()) emptyList() else listOf(
                    CalendarHighlight(
                        "Matches rule",
                        colors.accent,
                        { month -> matchingDates.filter { month.contains(it) }.toSet() },
                    ),
                )
            }
            // Confirm and dismiss both just close the preview; it changes nothing.
            CalendarPreviewModal(
                colors,
                highlights,
                occurrence,
                onDismiss = { showCalendarPreview = false },
                onConfirm = { showCalendarPreview = false },
            )
        }

        // The sheet starts from the saved location. The chosen one, or null to clear it, is copied
        // onto the controller's current event.
        if (showLocationSheet) {
            LocationSheetHost(
                event.location,
                null,
                { showLocationSheet = false },
                { chosen ->
                    onEdit(controller.currentEvent().copy(location = chosen))
                    showLocationSheet = false
                },
            )
        }

        // Needs the repository to file the choices and the loaded options to show them; otherwise
        // nothing opens.
        if (showExternalCalendarsSheet && repository != null) {
            externalCalendars?.let { options ->
                ExternalCalendarsSheetHost(
                    options.choices,
                    options.current,
                    options.hasOneWayAccounts,
                    { showExternalCalendarsSheet = false },
                    { selection ->
                        onExportPicked(repository, event, exportRefreshState, showExternalCalendarsSheetState, selection)
                    },
                )
            }
        }

        // An unshared event starts from empty choices carrying the last name used as 'from'. A
        // shared one starts from its record.
        if (showInviteSheet) {
            val choices = sharedEvent?.toChoices()
                ?: InviteChoices(ShareOptions(lastFromName()), emptyList())
            // The sheet is given the whole-event notes as choices and the current busy and error
            // state. held is null until the event has been shared.
            InvitePeopleSheetHost(
                choices,
                noteChoices(notesStore, event),
                event.title,
                inviteWhenLine(controller.currentEvent()),
                eventColor,
                linkBusy,
                linkError,
                {
                    // Stays open while a send is in flight.
                    if (!linkBusy) {
                        showInviteSheet = false
                        inviteSheetTarget = null
                    }
                },
                { picked ->
                    publishInvites(
                        linkScope, linkBusyState, linkErrorState, ruleToNL, notesStore, controller,
                        sharedEventState, inviteAllowanceState, showInviteSheetState, inviteSheetTargetState,
                        showInvitesScreenState, picked,
                    )
                },
                initialTarget = inviteSheetTarget,
                allowance = inviteAllowance,
                held = sharedEvent?.toChoices(),
            )
        }

        // Both actions close the sheet; only redeem goes on to the host.
        if (showInviteUpgrade) {
            InviteUpgradeSheet(
                {
                    showInviteUpgrade = false
                    onRedeemCode()
                },
                { showInviteUpgrade = false },
            )
        }

        // Needs both a shared record and the flag, so makeAnyoneLink's flag alone never shows it
        // for an unshared event.
        sharedEvent
            ?.takeIf { showAnyoneSheet }
            ?.let { shared ->
                AppBottomSheet({ showAnyoneSheet = false }, "A Link For Anyone") {
                    anyoneLinkSection(
                        shared, linkScope, controller, ruleToNL, notesStore, sharedEventState,
                        inviteAllowanceState, showAnyoneSheetState, linkBusyState, linkErrorState,
                        showInviteSheetState, inviteSheetTargetState, showInvitesScreenState,
                    )
                }
            }

        // Only a members audience preselects people. Any other audience starts with nobody
        // selected, while the on-calendar and editor sets come from the event.
        if (showPeopleSheet) {
            // Preselect the saved audience, on-calendar set and editors.
            val members = event.audience as? EventAudience.Members
            // Preselects who the event is for, whose calendar it is on, and who may edit it.
            val initialChoices = PeopleChoices(
                members?.memberIds ?: emptySet(),
                event.onCalendarOf,
                event.editableBy,
            )
            PeopleSheetHost(
                sharingMembers,
                initialChoices,
                declinedBy,
                { showPeopleSheet = false },
                { edited -> onPeopleChosen(controller, onEdit, onResend, showPeopleSheetState, edited) },
                checkClash,
            )
        }

        // The picker marks the event's current tags by id. A new tag made in it goes through
        // onAddTag.
        if (showTagPicker) {
            TagsPickerBottomSheet(
                availableTags,
                event.tags.map { it.id },
                { ids ->
                    val byId = (availableTags + event.tags).associateBy { it.id }
                    // Ids are looked up in the available tags and then the event's own. On a
                    // shared id the event's copy wins, since it comes later, and ids found in
                    // neither are dropped.
                    onTagsPicked(event, repeatEditing, onEdit, showTagPickerState, ids.mapNotNull { byId[it] })
                },
                { name, colour -> onAddTag(name, colour) },
                { showTagPicker = false },
            )
        }

        // The sheet shows the pending colour while one is being tried. Confirming goes through
        // confirmColour with the current theme.
        if (showColourSheet) {
            ColourPickerSheet(
                // The live picked value, else the event's colour for the current theme.
                pendingColour ?: event.eventColour.colourForTheme(currentTheme),
                { pendingColour = it },
                currentTheme,
                {
                    confirmColour(pendingColourState, onEdit, currentTheme, controller, showColourSheetState)
                },
                event.title.ifBlank { "Event" },
            )
        }

        // Dismissing bumps notesRefresh, so a note just written shows on the page.
        if (showNotesSheet) {
            NewNoteSheetHost(
                eventTitle = event.title,
                isRecurring = event.dslRule.isNotEmpty(),
                occurrence = occurrenceFolder(event, occurrence),
                instanceEnabled = true,
                onDismiss = {
                    showNotesSheet = false
                    notesRefresh++
                },
                eventId = event.id,
            )
        }

        // Opens only with a notes store, since the description is saved through it.
        if (showDescriptionEditor && notesStore != null) {
            DescriptionEditSheet(
                initial = descriptionText,
                onSave = { text -> saveDescriptionHandler(notesStore, event, onStorageFull, descriptionTextState, text) },
                onDismiss = { showDescriptionEditor = false },
            )
        }

        // A non-null step means the links picker is open, and setting it to null closes it. Each
        // change is reported through onLinksChange; the list follows the event once it is saved,
        // so a change the store refused is not shown.
        linksStep?.let { step ->
            EventLinksPicker(
                step = step,
                links = currentLinks,
                contextLine = event.title,
                onStepChange = { linksStep = it },
                onLinksChange = onLinksChange,
                onClose = { linksStep = null },
            )
        }

        // This follows the same pattern as the links picker. A non-null step means open, and each
        // change is reported through onPhoneNumbersChange; the list follows the saved event.
        phoneNumbersStep?.let { step ->
            PhoneNumbersPicker(
                step = step,
                numbers = currentPhoneNumbers,
                contextLine = event.title,
                onStepChange = { phoneNumbersStep = it },
                onNumbersChange = onPhoneNumbersChange,
                onClose = { phoneNumbersStep = null },
            )
        }

        // The invites screen needs both a shared record and its flag. A withdrawal or cancel that
        // leaves no record closes it.
        sharedEvent
            ?.takeIf { showInvitesScreen }
            ?.let { shared ->
                if (expanded) {
                    // The workspace takes lists of names to add and removes people directly, and
                    // shows the notice and number requests.
                    InvitesWorkspace(
                        shared,
                        event.title,
                        inviteWhenLine(controller.currentEvent()),
                        eventColor,
                        linkBusy,
                        linkError,
                        linkNotice,
                        phoneRequests,
                        { showInvitesScreen = false },
                        { invite -> shareInvite(event, linkNoticeState, invite) },
                        { invite -> copyInvite(clipboard, linkNoticeState, invite) },
                        { invite -> openPerson = invite },
                        { invite ->
                            removePerson(
                                shared, linkScope, linkBusyState, linkErrorState, ruleToNL, notesStore, controller,
                                sharedEventState, inviteAllowanceState, showInviteSheetState, inviteSheetTargetState,
                                showInvitesScreenState, invite,
                            )
                        },
                        { names ->
                            addPeople(
                                shared, linkScope, linkBusyState, linkErrorState, ruleToNL, notesStore, controller,
                                sharedEventState, inviteAllowanceState, showInviteSheetState, inviteSheetTargetState,
                                showInvitesScreenState, names,
                            )
                        },
                        {
                            // Targets set here make the invite sheet open at the notes or the
                            // details part instead of the whole invite.
                            inviteSheetTarget = InviteSheetTarget.Notes
                            showInviteSheet = true
                        },
                        {
                            inviteSheetTarget = InviteSheetTarget.Details
                            showInviteSheet = true
                        },
                        { from ->
                            publishInvitesFromText(
                                shared, linkScope, linkBusyState, linkErrorState, ruleToNL, notesStore, controller,
                                sharedEventState, inviteAllowanceState, showInviteSheetState, inviteSheetTargetState,
                                showInvitesScreenState, from,
                            )
                        },
                        {
                            publishInvitesFromShared(
                                shared, linkScope, linkBusyState, linkErrorState, ruleToNL, notesStore, controller,
                                sharedEventState, inviteAllowanceState, showInviteSheetState, inviteSheetTargetState,
                                showInvitesScreenState,
                            )
                        },
                        {
                            cancelEvent(
                                linkScope, linkBusyState, event, sharedEventState, showInvitesScreenState,
                                linkErrorState,
                            )
                        },
                        {
                            EventDetailViewStopSharing(
                                linkScope, linkBusyState, event, sharedEventState, showInvitesScreenState,
                                linkErrorState,
                            )
                        },
                        { makeAnyoneLink(sharedEventState, inviteAllowanceState, showAnyoneSheetState) },
                        { link -> shareAnyoneLink(event, linkNoticeState, link) },
                        { showGuestListSheet = true },
                        { request -> retryPhoneRequest(request) },
                        { request -> dismissPhoneRequest(request) },
                        eventDatesAhead,
                    )
                } else {
                    // The phone screen adds one named invite at a time and is given the allowance
                    // to show.
                    InvitesScreen(
                        shared,
                        event.title,
                        inviteWhenLine(controller.currentEvent()),
                        eventColor,
                        linkBusy,
                        linkError,
                        { showInvitesScreen = false },
                        { invite -> shareInvite(event, linkNoticeState, invite) },
                        { invite -> copyInvite(clipboard, linkNoticeState, invite) },
                        {
                            inviteSheetTarget = InviteSheetTarget.Notes
                            showInviteSheet = true
                        },
                        {
                            inviteSheetTarget = InviteSheetTarget.Details
                            showInviteSheet = true
                        },
                        { name ->
                            addNamedInvite(
                                shared, linkScope, linkBusyState, linkErrorState, ruleToNL, notesStore, controller,
                                sharedEventState, inviteAllowanceState, showInviteSheetState, inviteSheetTargetState,
                                showInvitesScreenState, name,
                            )
                        },
                        { from ->
                            publishInvitesFromText(
                                shared, linkScope, linkBusyState, linkErrorState, ruleToNL, notesStore, controller,
                                sharedEventState, inviteAllowanceState, showInviteSheetState, inviteSheetTargetState,
                                showInvitesScreenState, from,
                            )
                        },
                        {
                            publishInvitesFromShared(
                                shared, linkScope, linkBusyState, linkErrorState, ruleToNL, notesStore, controller,
                                sharedEventState, inviteAllowanceState, showInviteSheetState, inviteSheetTargetState,
                                showInvitesScreenState,
                            )
                        },
                        {
                            EventDetailViewStopSharing(
                                linkScope, linkBusyState, event, sharedEventState, showInvitesScreenState,
                                linkErrorState,
                            )
                        },
                        { makeAnyoneLink(sharedEventState, inviteAllowanceState, showAnyoneSheetState) },
                        { link -> shareAnyoneLink(event, linkNoticeState, link) },
                        { showGuestListSheet = true },
                        linkNotice,
                        phoneRequests,
                        { request -> retryPhoneRequest(request) },
                        { request -> dismissPhoneRequest(request) },
                        { invite -> openPerson = invite },
                        {
                            cancelEvent(
                                linkScope, linkBusyState, event, sharedEventState, showInvitesScreenState,
                                linkErrorState,
                            )
                        },
                        inviteAllowance,
                    )
                }

                // Built from the current record; the update and remove helpers republish from
                // these choices.
                openPerson?.let { person ->
                    val choices = shared.toChoices()
                    // A person no longer in the record's invites gets position 0 instead of -1.
                    InvitePersonSheetHost(
                        person,
                        shared.invites.indexOfFirst { it.id == person.id }.coerceAtLeast(0),
                        shared.options.details,
                        { openPerson = null },
                        { draft ->
                            updateInviteDraft(
                                choices, openPersonState, linkScope, linkBusyState, linkErrorState, ruleToNL,
                                notesStore, controller, sharedEventState, inviteAllowanceState, showInviteSheetState,
                                inviteSheetTargetState, showInvitesScreenState, draft,
                            )
                        },
                        {
                            removeInviteDraft(
                                choices, openPersonState, person, linkScope, linkBusyState, linkErrorState, ruleToNL,
                                notesStore, controller, sharedEventState, inviteAllowanceState, showInviteSheetState,
                                inviteSheetTargetState, showInvitesScreenState,
                            )
                        },
                    )
                }

                // An event with no guest list yet opens on default choices. The detail names come
                // from the shared options.
                if (showGuestListSheet) {
                    GuestListSheetHost(
                        shared.guestList ?: GuestListChoices(),
                        shared.options.details.map { it.name },
                        { showGuestListSheet = false },
                        { updated ->
                            saveGuestList(
                                event, shared, showGuestListSheetState, sharedEventState, controller,
                                linkErrorState, updated,
                            )
                        },
                        eventDatesAhead,
                        eventColor,
                        today,
                    )
                }
            }

        // The same screen as the alerts card opens, seeded through the alarm holder. Saving goes
        // through saveAlerts with the controller as both delegates.
        if (showAlarmScreen) {
            AddAlarmScreen(
                alarmState,
                { alarmState = it },
                { updated ->
                    saveAlerts(
                        onEdit, onLinksChange, onPhoneNumbersChange, currentAlertsDelegate, disabledDefaultsDelegate,
                        controller, currentLinksState, currentPhoneNumbersState, showAlarmScreenState, updated,
                    )
                },
                { showAlarmScreen = false },
                currentLinks,
                phoneNumbers = currentPhoneNumbers,
            )
        }

        // Task sheets use the edited start and duration and the current links, so they follow
        // unsaved changes.
        TaskSheets(tasksUi, editState.startTime, editState.duration, currentLinks)

        // A phrase the host cannot parse is passed as an empty rule. An expansion with no end date
        // runs from the start date to itself.
        RepeatEditingSheets(
            repeatEditing,
            event,
            occurrence,
            ruleToNL,
            { nl -> onParseNl(nl) ?: "" },
            onValidateDsl,
            { rule, from, until -> onExpandRule(rule, from, until ?: from) },
            tick,
        )
    }
}

// Preview content: the detail view for the given event on a fixed date, with no-op edit and delete handlers.
@Composable private fun eventDetailScreenPreviewContent(event: EventSeries) {
    // Only the required arguments are given; every other callback keeps its default no-op.
    EventDetailView(
        event = event,
        occurrence = LocalDate(2026, 6, 1),
        onEdit = {},
        onDelete = {}
    )
}

// Label of the close button shown in the unresolved event notice.
@Composable private fun RowScope.unresolvedEventNoticeButtonContent(
    colors: CalendarColors,
    bodyFont: FontFamily
) {
    Text("Close", style = TextStyle(color = colors.accent, fontSize = 15.sp, fontFamily = bodyFont))
}
