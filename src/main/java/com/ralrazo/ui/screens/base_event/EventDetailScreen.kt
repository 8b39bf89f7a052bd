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

    // Both the viewed-date lookup and the host's findEventById came back empty. Everything below
    // needs a non-null event, so this branch must return before any of it runs.
    if (event == null) {
        // Log once per id that nothing was found, then show a dismissable notice.
        LaunchedEffect(eventId) {
            // The effect is keyed on eventId, so the warning is logged once when the id first
            // fails, not on every recomposition. A new id logs again.
            Logger.warning(
                LogTags.EVENT_DETAIL,
                "No event found for id '$eventId'; showing the notice",
                eventId = eventId
            )
        }
        // The notice's only action is onClose, so a missing event leaves the user a way out
        // instead of a blank page.
        UnresolvedEventNotice(onClose = onClose)
        return
    }

    // Other times of this event on the same day; only events repeating within a day have them.
    val sameDayTimes =
        if (!event.repeatsWithinDay) {
            // Events that don't repeat within a day get no sibling times, even if the grid holds
            // several entries with this id on the date.
            emptyList()
        } else {
            // This filters by id only, so the list includes the instance being viewed. If the
            // viewed date isn't loaded, it is empty.
            events[occurrence]?.filter { it.id == eventId } ?: emptyList()
        }

    // Every loaded date this same event occurs on.
    val eventDates = remember(eventId, events) {
        // Recomputed only when eventId or the events map changes. When the event was resolved
        // through findEventById and isn't in the grid, this set is empty.
        events.entries
            .filter { (_, list) -> list.any { it.id == eventId } }
            .map { (date, _) -> date }
            .toSet()
    }

    // A variant's base series, from the loaded grid or else through the host.
    val baseEvent = remember(event.id, event.parentId, events) {
        val baseId = event.parentId
        // A parentId alone is not enough; the event must also count as a variant. Otherwise
        // baseEvent stays null.
        if (baseId != null && event.isVariant()) {
            // The loaded grid is checked before the host lookup. Both can miss, in which case
            // baseEvent is null even for a variant.
            events.values.flatten().firstOrNull { it.id == baseId }?.event
                ?: findEventById(baseId)
        } else {
            null
        }
    }

    // Someone else's event opens in the partner view.
    val remoteOwner = owner
    // A partner's event takes priority over the kind routing, so a partner deadline or reminder
    // also lands here. The partner view gets none of the edit, delete, completion or link
    // callbacks; answers go only through onAnswerPartnerEvent.
    if (remoteOwner != null) {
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
        // Returning here skips the invite lookup and the completion state, which apply only to the
        // viewer's own events.
        return
    }

    // The invite on this event, resolved once per event and grid.
    val invite = remember(event.id, events) { inviteOf(event) }

    // The currently shown day's record: its completion drives the checkbox, its inner
    // events the chip list.
    val shownKey =
        OccurrenceKey(eventId, RuleOutput(occurrence, tick))
    // The lookup needs the whole key, meaning this id, date and tick together, whereas the event
    // itself was found by id alone. If the tick given differs from the stored record's, nothing
    // matches: the checkbox shows not done and the inner-event list is empty, though the page
    // still renders.
    val shownInstance = events[occurrence]?.firstOrNull { it.key == shownKey }
    // When no record matches the shown key, the event is treated as not completed.
    val isCompleted = shownInstance?.isCompleted() ?: false
    val shownInnerEvents: Set<EventInstance> = shownInstance?.innerEvents ?: emptySet()

    // Route by kind: deadlines and reminders have their own views, everything else the
    // shared detail view.
    when (event.kind) {
        // Deadlines get link editing but no phone numbers, inner events, sharing or invite.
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
        // Reminders get neither links nor phone numbers, and have no inner events or sharing.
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
            // Variants show no sharing members, so sharing is managed only from a non-variant
            // event.
            val shownSharingMembers = if (event.isVariant()) emptyList() else sharingMembers
            // Looked up again on each recomposition, keyed by the resolved event's id rather than
            // the requested eventId.
            val declined = declinedBy(event.id)
            // inviteLook is composable and is only called while an invite exists. The invite
            // itself is remembered per event id and grid, so inviteOf doesn't run on every
            // recomposition.
            val invitePaint = invite?.let { inviteLook(it, event, occurrence) }
            // Only the shared view receives the repository, sharing members, clash checks and
            // invite look.
            EventDetailView(
                event = event,
                occurrence = occurrence,
                tick = tick,
                sameDayTimes = sameDayTimes,
                innerEvents = shownInnerEvents,
                eventDates = eventDates,
                availableTags = availableTags,
                onAddTag = onAddTag,
                baseEvent = baseEvent,
                onEdit = onEdit,
                onLinksChange = { links -> onLinksChange(eventId, links) },
                onPhoneNumbersChange = { numbers -> onPhoneNumbersChange(eventId, numbers) },
                onEditOccurrence = { edited -> onEditOccurrence(event, occurrence, edited) },
                onEditFromHereOnward = { boundary, edited -> onEditFromHereOnward(event, boundary, edited) },
                onDelete = { onDelete(eventId) },
                onDeleteKeepingVariants = { onDeleteKeepingVariants(eventId) },
                onDeleteOccurrence = { date -> onDeleteOccurrence(eventId, date) },
                onOpenEditor = { onOpenEditor(event) },
                onOpenEditorForOccurrence = { onOpenEditorForOccurrence(event, occurrence) },
                onAddVariant = { onAddVariant(event) },
                onOpenEvent = onOpenEvent,
                onInnerEventClick = onInnerEventClick,
                onAddInnerEvent = { onAddInnerEvent(event) },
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
                sharingMembers = shownSharingMembers,
                declinedBy = declined,
                onResend = { member -> onResend(event.id, member) },
                checkClash = { member -> checkClash(event, member) },
                invitePaint = invitePaint,
                repository = repository
            )
        }
    }
}
