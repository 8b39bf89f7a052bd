/*
 * Supports the event detail screen with the small pieces around its main composable. A preview
 * builds one sample series and renders EventDetailView under a fixed palette,
 * UnresolvedEventNotice stands in when an id finds no event, and pure helpers work out the People
 * row text, a reminder set with one alert switched, and whether a shared event still awaits an
 * answer. Most tile composables only write to a MutableState or RepeatEditing flag owned by the
 * caller, and that write is how a tap opens the matching sheet or step; a few call a callback,
 * openAlarm or TasksUi instead. Handlers run the other way: they take a picker's result and hand
 * an edited EventSeries or invite choices on, and those tied to a sheet then set its flag back to
 * false to close it. Many small functions only ignore or forward their arguments, and two wrappers
 * pass the full parameter list on to EventDetailScreen.
 */
package com.ralrazo.ui.screens.base_event

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.localBodyFontFamily
import com.ralrazo.localCalendarColors
import com.ralrazo.localHeaderFontFamily
import com.ralrazo.lightSandColors
import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.plusDuration
import com.ralrazo.datatypes.TreeSet
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventAudience
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.models.SharingMember
import com.ralrazo.sharing.eventlink.SharedEvent
import com.ralrazo.ui.adaptive.OutlinedButton
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.new_event.PeopleSheetRules
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import org.jetbrains.compose.ui.tooling.preview.Preview
import com.ralrazo.data.EventRepository
import com.ralrazo.data.RuleLoop
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventOwner
import com.ralrazo.sharing.OnYourCalendarStatus
import com.ralrazo.sharing.PartnerAnswer
import com.ralrazo.sharing.eventlink.ReceivedEvent
import com.ralrazo.ui.sheets.SubPanelHostState
import com.example.cal.RuleOutput
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.bell
import obnotor.composeapp.generated.resources.calendar_sync
import obnotor.composeapp.generated.resources.link_2
import obnotor.composeapp.generated.resources.message_2
import obnotor.composeapp.generated.resources.nested_squares
import obnotor.composeapp.generated.resources.phone
import com.ralrazo.links.LinksStep
import com.ralrazo.phonenumbers.PhoneNumbersStep
import com.ralrazo.ui.screens.base_event.add_details.EventColourTile
import com.ralrazo.ui.screens.base_event.add_details.GhostTile
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Checklist
import obnotor.composeapp.generated.resources.notebook_pen
import obnotor.composeapp.generated.resources.repeat
import obnotor.composeapp.generated.resources.map_pin
import obnotor.composeapp.generated.resources.copy
import com.ralrazo.ui.screens.base_event.tasks.TasksUi
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import com.ralrazo.models.EventLink
import com.ralrazo.models.withPickedColour
import com.ralrazo.models.withTags
import com.ralrazo.notes.EventNotesStore
import com.ralrazo.notes.notesEvent
import com.ralrazo.models.PhoneNumber
import com.ralrazo.save.saveDescription
import com.ralrazo.sharing.LinkedInvites
import com.ralrazo.sharing.PhoneRequest
import com.ralrazo.sharing.eventlink.AnyoneLink
import com.ralrazo.sharing.eventlink.Invite
import com.ralrazo.sharing.eventlink.InviteAllowance
import com.ralrazo.sharing.eventlink.InviteDraft
import com.ralrazo.sharing.toChoices
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.new_event.PeopleChoices
import com.ralrazo.ui.screens.base_event.share.AnyoneLinkSheet
import com.ralrazo.ui.screens.base_event.share.newInviteId
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.fillMaxWidth
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.components.tags.EventTagsField
import com.ralrazo.ui.screens.base_event.share.InviteSheetTarget
import com.ralrazo.data.UnseenReference
import com.ralrazo.models.units.Month
import com.ralrazo.ui.screens.AddAlertUiState

/** Renders a repeat rule as plain words, for the date it is read from. */
internal typealias RuleToNL = (rule: String, date: LocalDate) -> String

/** The end time implied by the edit state's start time plus its duration. */
internal fun endTimeFromState(state: EventDetailEditState): LocalTime =
    state.startTime.plusDuration(state.duration).time

/**
 * Builds one timed, non-all-day series with a single tag and floating start and end anchors an
 * hour apart on the same day, then renders it through EventDetailView with no-op edit and delete
 * callbacks, so nothing tapped in the preview changes any state.
 */
@Preview
@Composable
private fun EventDetailScreen_Preview() {
    // fromHex returns a nullable Colour, and the non-null assertion means a literal it cannot
    // parse throws while the preview is being composed instead of yielding a null colour.
    val tag = EventTag.fixed("1", "Personal", Colour.fromHex("#9C6B2E")!!)
    val event = EventSeries(
        id = "preview-1",
        title = "Team Standup",
        eventColour = ColourLightDark(Colour.fromHex("#9C6B2E")!!, Colour.fromHex("#9C6B2E")!!),
        startAnchor = DateTimeAnchor.floating(
            LocalDate(2026, 6, 1),
            LocalTime(9, 0),
        ),
        endAnchor = DateTimeAnchor.floating(
            LocalDate(2026, 6, 1),
            LocalTime(10, 0),
        ),
        duration = Duration(1),
        tags = listOf(tag),
        startDate = LocalDate(2026, 6, 1),
        allDay = false,
    )
    // Supplies the light sand palette through localCalendarColors, so anything below that reads
    // localCalendarColors.current gets these colours rather than the local's default.
    CompositionLocalProvider(localCalendarColors provides lightSandColors) {
        EventDetailView(
            event = event,
            occurrence = LocalDate(2026, 6, 1),
            availableTags = event.tags,
            onEdit = { },
            onDelete = { },
        )
    }
}

/**
 * Shown in place of the body when the event's id resolves to nothing.
 */
@Composable
internal fun UnresolvedEventNotice(onClose: () -> Unit) {
    // All three composition locals are read once here, and every Text below takes its colour and
    // font family from these values.
    val colors = localCalendarColors.current
    val bodyFont = localBodyFontFamily.current
    val headerFont = localHeaderFontFamily.current
    // The column fills the screen with the palette's background and centres its children on both
    // axes; the 24dp horizontal padding keeps the long explanation away from the screen edges.
    Column(
        modifier = Modifier.fillMaxSize().background(colors.bg).padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The title uses the header font at 22sp, while the explanation below uses the body font
        // in the muted colour, so the two read as heading and detail.
        Text(
            "Event Not Found",
            style = TextStyle(
                color = colors.text,
                fontSize = 22.sp,
                fontFamily = headerFont,
            ),
        )
        // Fixed gaps of 12dp under the title and 24dp above the button set the vertical rhythm of
        // the centred block.
        Spacer(Modifier.height(12.dp))
        Text(
            "This event couldn't be opened because it is no longer in your calendar. Feeds such as " +
                "bank holidays replace their events when they refresh, which can leave a link behind " +
                "on a screen that was already open.",
            style = TextStyle(
                color = colors.muted,
                fontSize = 15.sp,
                fontFamily = bodyFont,
            ),
        )
        Spacer(Modifier.height(24.dp))
        // onClose is the only action this notice offers, so the caller must supply a way back from
        // it.
        OutlinedButton(onClick = onClose) {
            Text("Go Back", style = TextStyle(color = colors.text, fontFamily = bodyFont))
        }
    }
}

/**
 * The People row's summary of who can see the event, followed by how many of the people it is on
 * have declined.
 */
internal fun peopleRowValue(
    members: List<SharingMember>,
    event: EventSeries,
    declinedBy: Set<String>,
): String {
    // Only a Members audience names invitees; any other audience kind leaves the set empty, so the
    // summary is worked out as if nobody had been picked.
    val invitees = (event.audience as? EventAudience.Members)?.memberIds ?: emptySet()
    val summary = PeopleSheetRules.summary(members, invitees)
    // Only declines from people the event is on count. For example, declinedBy {a, b, c} and
    // onCalendarOf {b, c, d} intersect to {b, c}, which gives 2 and the text "summary · 2
    // declined".
    val declined = declinedBy.intersect(event.onCalendarOf).size
    // With no counted declines, the summary comes back unchanged with no suffix, rather than
    // showing a "0 declined" tail.
    if (declined == 0) return summary
    return "$summary · $declined declined"
}

/** Every reminder, with this one switched on or off. Nothing else is touched. */
internal fun TreeSet<EventAlert>.withSwitched(id: String, on: Boolean): TreeSet<EventAlert> =
    TreeSet(comparator = compareBy<EventAlert> { it.id }.thenBy { it.enabled }).apply {
        // The copy is ordered by id and then by enabled, whatever the receiver's own order. Each
        // alert is copied as it is except the one whose id matches, which gets withEnabled(on).
        // For alerts a(on) and b(off), withSwitched("b", true) gives a(on) and b(on); if no id
        // matches, every alert comes through as it was.
        this@withSwitched.forEach { alert ->
            add(if (alert.id == id) alert.withEnabled(on) else alert)
        }
    }

/**
 * Whether this event is live and still has a published invite that nobody has answered.
 */
internal fun waitsOnAnAnswer(shared: SharedEvent): Boolean =
    shared.isLive() && shared.invites.any { it.answer == null && it.link.isPublished }

// Top-level helpers of the event detail screen: small callbacks that ignore or
// forward their arguments, plus the recomposition thunks that pass every argument
// on to EventDetailScreen.

private fun ignoreSeriesSplit(series: EventSeries, output: RuleOutput, updated: EventSeries) {}

/**
 * Always answers null, so any lookup routed through it finds no series.
 */
private fun seriesLookupNone(it: String): EventSeries? = null

private fun ignoreString(it: String) {}

private fun ignoreStringDate(id: String, date: LocalDate) {}

private fun ignoreStringDateFlag(id: String, date: LocalDate, done: Boolean) {}

private fun ignoreSeriesDate(series: EventSeries, date: LocalDate) {}

private fun ignoreSeries(it: EventSeries) {}

private fun ignoreInstance(it: EventInstance) {}

private fun ignoreInstanceAgain(it: EventInstance) {}

private fun ignoreSeriesAgain(it: EventSeries) {}

/**
 * Returns the same empty text for every id and date, whatever is passed.
 */
private fun emptyStringForDate(id: String, date: LocalDate): String = ""

private fun emptyStringForString(it: String): String = ""

/**
 * Always yields an empty list, so whatever expands dates through it sees no occurrences in any
 * range.
 */
private fun emptyListForDates(id: String, date: LocalDate, endDate: LocalDate?): List<*> = emptyList<Any?>()

/**
 * Accepts every input, so any check routed through it always passes.
 */
private fun trueForString(it: String): Boolean = true

private fun ruleLoopNone(it: EventSeries): RuleLoop? = null

private fun ruleLoopNoneAgain(it: EventSeries): RuleLoop? = null

private fun emptyListForSeries(it: EventSeries): List<*> = emptyList<Any?>()

private fun ignoreTag(it: EventTag) {}

private fun emptySetForString(it: String): Set<*> = emptySet<Any?>()

private fun ignoreStringPair(first: String, second: String) {}

/**
 * Reports NotPutThere for every series, whatever its sharing state.
 */
private fun notPutThereStatus(it: EventSeries): OnYourCalendarStatus = OnYourCalendarStatus.NotPutThere

private fun falseForSeries(it: EventSeries): Boolean = false

private fun ignoreSeriesAnswer(series: EventSeries, answer: PartnerAnswer) {}

private fun receivedEventNone(it: EventSeries): ReceivedEvent? = null

/**
 * Forwards the series and the answer, in that order, through a callback typed on Any?, so argument
 * order is all that keeps the two apart.
 */
private fun answerPartnerEvent(onAnswerPartnerEvent: (Any?, Any?) -> Any?, event: EventSeries, answer: PartnerAnswer) {
    onAnswerPartnerEvent(event, answer)
}

/**
 * Wraps the target series and the occurrence date into one EventInstance, which is the single
 * value the open callback receives.
 */
private fun openOccurrenceEvent(onOpenEvent: (Any?) -> Any?, occurrence: LocalDate, target: EventSeries) {
    onOpenEvent(EventInstance(target, occurrence))
}

/**
 * Passes id, date and done flag through in the same order the typed onSetCompleted parameter
 * declares.
 */
private fun setCompletedOccurrence(
    onSetCompleted: (Any?, Any?, Any?) -> Any?,
    eventId: String,
    occurrence: LocalDate,
    done: Boolean,
) {
    onSetCompleted(eventId, occurrence, done)
}

/**
 * Passes the original series, the occurrence date and the edited copy on in that order, matching
 * onEditOccurrence's declared order.
 */
private fun editOccurrence(
    onEditOccurrence: (Any?, Any?, Any?) -> Any?,
    event: EventSeries,
    occurrence: LocalDate,
    edited: EventSeries,
) {
    onEditOccurrence(event, occurrence, edited)
}

/**
 * The split point travels as a RuleOutput between the original and edited series, the same order
 * onEditFromHereOnward declares.
 */
private fun editFromHereOnward(
    onEditFromHereOnward: (Any?, Any?, Any?) -> Any?,
    event: EventSeries,
    splitAt: RuleOutput,
    edited: EventSeries,
) {
    onEditFromHereOnward(event, splitAt, edited)
}

/**
 * Passes only the event id and the date on, never the series itself.
 */
private fun deleteOccurrence(
    onDeleteOccurrence: (Any?, Any?) -> Any?,
    eventId: String,
    date: LocalDate,
) {
    onDeleteOccurrence(eventId, date)
}

/**
 * Forwards the id and the whole replacement list of links; the callback gets the full list, not a
 * change.
 */
private fun linksChange(
    onLinksChange: (Any?, Any?) -> Any?,
    eventId: String,
    links: List<*>,
) {
    onLinksChange(eventId, links)
}

/**
 * Forwards in the same way as setCompletedOccurrence, argument for argument.
 */
private fun setCompletedOccurrenceAgain(
    onSetCompleted: (Any?, Any?, Any?) -> Any?,
    eventId: String,
    occurrence: LocalDate,
    done: Boolean,
) {
    onSetCompleted(eventId, occurrence, done)
}

/**
 * Forwards in the same way as editOccurrence, argument for argument.
 */
private fun editOccurrenceAgain(
    onEditOccurrence: (Any?, Any?, Any?) -> Any?,
    event: EventSeries,
    occurrence: LocalDate,
    edited: EventSeries,
) {
    onEditOccurrence(event, occurrence, edited)
}

/**
 * Forwards in the same way as editFromHereOnward, argument for argument.
 */
private fun editFromHereOnwardAgain(
    onEditFromHereOnward: (Any?, Any?, Any?) -> Any?,
    event: EventSeries,
    splitAt: RuleOutput,
    edited: EventSeries,
) {
    onEditFromHereOnward(event, splitAt, edited)
}

/**
 * Forwards in the same way as deleteOccurrence, argument for argument.
 */
private fun deleteOccurrenceAgain(
    onDeleteOccurrence: (Any?, Any?) -> Any?,
    eventId: String,
    date: LocalDate,
) {
    onDeleteOccurrence(eventId, date)
}

/**
 * Forwards in the same way as linksChange, argument for argument.
 */
private fun linksChangeAgain(
    onLinksChange: (Any?, Any?) -> Any?,
    eventId: String,
    links: List<*>,
) {
    onLinksChange(eventId, links)
}

/**
 * Forwards the id and the whole replacement list of phone numbers.
 */
private fun phoneNumbersChange(
    onPhoneNumbersChange: (Any?, Any?) -> Any?,
    eventId: String,
    numbers: List<*>,
) {
    onPhoneNumbersChange(eventId, numbers)
}

/**
 * Forwards in the same way as editOccurrence, argument for argument.
 */
private fun editOccurrenceOnceMore(
    onEditOccurrence: (Any?, Any?, Any?) -> Any?,
    event: EventSeries,
    occurrence: LocalDate,
    edited: EventSeries,
) {
    onEditOccurrence(event, occurrence, edited)
}

/**
 * Forwards in the same way as editFromHereOnward, argument for argument.
 */
private fun editFromHereOnwardOnceMore(
    onEditFromHereOnward: (Any?, Any?, Any?) -> Any?,
    event: EventSeries,
    splitAt: RuleOutput,
    edited: EventSeries,
) {
    onEditFromHereOnward(event, splitAt, edited)
}

/**
 * Forwards in the same way as deleteOccurrence, argument for argument.
 */
private fun deleteOccurrenceOnceMore(
    onDeleteOccurrence: (Any?, Any?) -> Any?,
    eventId: String,
    date: LocalDate,
) {
    onDeleteOccurrence(eventId, date)
}

/**
 * Sends only the series' id along with the member id, so the resend callback works from the id and
 * not from the series object.
 */
private fun resendToMember(onResend: (Any?, Any?) -> Any?, event: EventSeries, memberId: String) {
    onResend(event.id, memberId)
}

/**
 * Always yields null, so any caller using it as inviteLook gets no invite copy look for any
 * received event.
 */
@Composable
private fun inviteCopyLook(received: ReceivedEvent, series: EventSeries, date: LocalDate): InviteCopyLook? = null

/**
 * Arguments go to EventDetailScreen by position, so their order here must match its parameter
 * order exactly. Several neighbours share a type, such as onOpenEditor, onAddVariant and
 * onAddInnerEvent, which all take (EventSeries) -> Unit, so swapping two of them would still
 * compile but wire the wrong action.
 */
@Suppress("unused")
@Composable
private fun recomposeEventDetailScreen(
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
): Unit = EventDetailScreen(
    eventId, occurrence, events, tick, availableTags,
    onAddTag, onEdit, onLinksChange, onPhoneNumbersChange, onEditOccurrence,
    onEditFromHereOnward, onDelete, findEventById, onDeleteKeepingVariants, onDeleteOccurrence,
    onSetCompleted, onOpenEditor, onOpenEditorForOccurrence, onAddVariant, onOpenEvent,
    onInnerEventClick, onAddInnerEvent, ruleToNL, resolveRuleForMonth, onParseNl,
    onExpandRule, onValidateDsl, findLoop, findStandingLoop, findUnseen,
    onClose, onOpenDefaultAlerts, onRedeemCode, onOpenTag, panelHost,
    owner, sharingMembers, declinedBy, onResend, onYourCalendarStatus,
    ownerLetsYouEdit, onAnswerPartnerEvent, checkClash, inviteOf, inviteLook,
    repository,
)

/**
 * Same pass-through as the positional wrapper, but every argument is named, so its behaviour does
 * not depend on the order of EventDetailScreen's parameters.
 */
@Composable
private fun recomposeEventDetailScreenAgain(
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
): Unit = EventDetailScreen(
    eventId = eventId, occurrence = occurrence, events = events, tick = tick, availableTags = availableTags,
    onAddTag = onAddTag, onEdit = onEdit, onLinksChange = onLinksChange, onPhoneNumbersChange = onPhoneNumbersChange,
    onEditOccurrence = onEditOccurrence, onEditFromHereOnward = onEditFromHereOnward, onDelete = onDelete,
    findEventById = findEventById, onDeleteKeepingVariants = onDeleteKeepingVariants, onDeleteOccurrence = onDeleteOccurrence,
    onSetCompleted = onSetCompleted, onOpenEditor = onOpenEditor, onOpenEditorForOccurrence = onOpenEditorForOccurrence,
    onAddVariant = onAddVariant, onOpenEvent = onOpenEvent, onInnerEventClick = onInnerEventClick, onAddInnerEvent = onAddInnerEvent,
    ruleToNL = ruleToNL, resolveRuleForMonth = resolveRuleForMonth, onParseNl = onParseNl, onExpandRule = onExpandRule,
    onValidateDsl = onValidateDsl, findLoop = findLoop, findStandingLoop = findStandingLoop, findUnseen = findUnseen,
    onClose = onClose, onOpenDefaultAlerts = onOpenDefaultAlerts, onRedeemCode = onRedeemCode, onOpenTag = onOpenTag, panelHost = panelHost,
    owner = owner, sharingMembers = sharingMembers, declinedBy = declinedBy, onResend = onResend, onYourCalendarStatus = onYourCalendarStatus,
    ownerLetsYouEdit = ownerLetsYouEdit, onAnswerPartnerEvent = onAnswerPartnerEvent, checkClash = checkClash,
    inviteOf = inviteOf, inviteLook = inviteLook, repository = repository,
)

/**
 * Tapping the colour tile only sets showColourSheet to true; opening the sheet is left to whatever
 * observes that flag.
 */
@Composable
private fun EventColourTileItem(
    eventColor: Color,
    showColourSheet: MutableState<Boolean>,
    m: Modifier,
) =
    EventColourTile(eventColor, m) {
        showColourSheet.value = true
    }

/**
 * Both controller and currentAlerts are EventDetailController values, and openAlarm receives both
 * together with the alarm state and the flag that shows the alarm screen.
 */
@Composable
private fun AlertsTileItem(
    event: EventSeries,
    controller: EventDetailController,
    occurrence: LocalDate,
    currentAlerts: EventDetailController,
    alarmState: MutableState<AddAlertUiState>,
    showAlarmScreen: MutableState<Boolean>,
    m: Modifier,
) =
    GhostTile(
        Res.drawable.bell,
        "Alerts",
        m,
    ) {
        openAlarm(
            event,
            controller,
            occurrence,
            currentAlerts,
            alarmState,
            showAlarmScreen,
        )
    }

/**
 * The Notes tile opens its sheet by setting showNotesSheet, and does nothing else.
 */
@Composable
private fun NotesTileItem(showNotesSheet: MutableState<Boolean>, m: Modifier) {
    GhostTile(Res.drawable.message_2, "Notes", m) {
        showNotesSheet.value = true
    }
}

/**
 * Moves the links flow to its List step; this variant holds a non-null LinksStep.
 */
@Composable
private fun LinksTileItem(linksStep: MutableState<LinksStep>, m: Modifier) {
    GhostTile(Res.drawable.link_2, "Links", m) {
        linksStep.value = LinksStep.List
    }
}

/**
 * Moves the phone numbers flow to its List step through a non-null PhoneNumbersStep state.
 */
@Composable
private fun PhoneNumbersTileItem(phoneNumbersStep: MutableState<PhoneNumbersStep>, m: Modifier) {
    GhostTile(
        Res.drawable.phone,
        "Phone Numbers",
        m,
    ) {
        phoneNumbersStep.value = PhoneNumbersStep.List
    }
}

/**
 * The tile takes onAddInnerEvent itself as its click action, so a tap calls straight through with
 * no state change here.
 */
@Composable
private fun InnerEventsTileItem(onAddInnerEvent: () -> Unit, m: Modifier) {
    GhostTile(
        Res.drawable.nested_squares,
        "Inner Events",
        m,
        onAddInnerEvent,
    )
}

/**
 * Opens the external calendars sheet by flag, the same way the other sheet tiles do.
 */
@Composable
private fun ExternalCalendarTileItem(showExternalCalendarsSheet: MutableState<Boolean>, m: Modifier) {
    GhostTile(
        Res.drawable.calendar_sync,
        "External Calendar",
        m,
    ) {
        showExternalCalendarsSheet.value = true
    }
}

/**
 * Same behaviour as EventColourTileItem: a tap sets showColourSheet to true.
 */
@Composable
private fun EventColourTileItemAlt(
    eventColor: Color,
    showColourSheet: MutableState<Boolean>,
    m: Modifier,
) =
    EventColourTile(eventColor, m) {
        showColourSheet.value = true
    }

/**
 * Opens the description editor by setting its flag; the editor itself reads and saves the text.
 */
@Composable
private fun descriptionTile(showDescriptionEditor: MutableState<Boolean>, modifier: Modifier) {
    GhostTile(
        iconRes = Res.drawable.notebook_pen, name = "Description", modifier = modifier,
        onClick = { showDescriptionEditor.value = true },
    )
}

/**
 * Unlike the other tiles, this writes a property on RepeatEditing rather than a MutableState, so
 * the repeat sheet's visibility lives inside that object.
 */
@Composable
private fun repeatTile(repeatEditing: RepeatEditing, modifier: Modifier) {
    GhostTile(
        iconRes = Res.drawable.repeat, name = "Repeat", modifier = modifier,
        onClick = { repeatEditing.showRepeatSheet = true },
    )
}

/**
 * Named-argument form of AlertsTileItem; currentAlerts goes to openAlarm as currentAlertsDelegate.
 */
@Composable
private fun alertsTile(
    event: EventSeries, controller: EventDetailController, occurrence: LocalDate,
    currentAlerts: EventDetailController,
    alarmState: MutableState<AddAlertUiState>, showAlarmScreen: MutableState<Boolean>, modifier: Modifier,
) {
    GhostTile(
        iconRes = Res.drawable.bell, name = "Alerts", modifier = modifier,
        onClick = {
            openAlarm(
                event = event,
                controller = controller,
                occurrence = occurrence,
                currentAlertsDelegate = currentAlerts,
                alarmState = alarmState,
                showAlarmScreen = showAlarmScreen,
            )
        },
    )
}

/**
 * Uses a vector icon instead of a drawable resource, and a tap asks TasksUi to start a new task
 * rather than flipping a flag.
 */
@Composable
private fun tasksTile(tasksUi: TasksUi, modifier: Modifier) {
    GhostTile(
        icon = Icons.Outlined.Checklist, name = "Tasks", modifier = modifier,
        onClick = { tasksUi.openNew() },
    )
}

/**
 * This links tile holds a nullable LinksStep, so the step can also be absent; a tap sets it to
 * List.
 */
@Composable
private fun linksTile(linksStep: MutableState<LinksStep?>, modifier: Modifier) {
    GhostTile(
        iconRes = Res.drawable.link_2, name = "Links", modifier = modifier,
        onClick = { linksStep.value = LinksStep.List },
    )
}

/**
 * Nullable counterpart to PhoneNumbersStep: a tap sets it to List.
 */
@Composable
private fun phoneNumbersTile(phoneNumbersStep: MutableState<PhoneNumbersStep?>, modifier: Modifier) {
    GhostTile(
        iconRes = Res.drawable.phone, name = "Phone Numbers", modifier = modifier,
        onClick = { phoneNumbersStep.value = PhoneNumbersStep.List },
    )
}

/**
 * Opens the location sheet through its flag.
 */
@Composable
private fun locationTile(showLocationSheet: MutableState<Boolean>, modifier: Modifier) {
    GhostTile(
        iconRes = Res.drawable.map_pin, name = "Location", modifier = modifier,
        onClick = { showLocationSheet.value = true },
    )
}

/**
 * The add-variant callback is the click action itself, passed on unchanged.
 */
@Composable
private fun variantsTile(onAddVariant: () -> Unit, modifier: Modifier) {
    GhostTile(
        iconRes = Res.drawable.copy, name = "Variants", modifier = modifier,
        onClick = onAddVariant,
    )
}

/**
 * Named-argument form of InnerEventsTileItem, with the same direct callback.
 */
@Composable
private fun innerEventsTile(onAddInnerEvent: () -> Unit, modifier: Modifier) {
    GhostTile(
        iconRes = Res.drawable.nested_squares, name = "Inner Events", modifier = modifier,
        onClick = onAddInnerEvent,
    )
}

/**
 * Content of the anyone-link sheet: shows the current link capacity and the
 * invite allowance, and hands the chosen capacity on.
 */
@Composable
internal fun ColumnScope.anyoneLinkSection(
    shared: SharedEvent,
    linkScope: CoroutineScope,
    controller: EventDetailController,
    ruleToNL: RuleToNL,
    notesStore: EventNotesStore?,
    sharedEvent: MutableState<SharedEvent?>,
    inviteAllowance: MutableState<InviteAllowance?>,
    showAnyoneSheet: MutableState<Boolean>,
    linkBusy: MutableState<Boolean>,
    linkError: MutableState<String?>,
    showInviteSheet: MutableState<Boolean>,
    inviteSheetTarget: MutableState<InviteSheetTarget?>,
    showInvitesScreen: MutableState<Boolean>,
) {
    // The sheet gets the current anyone-link capacity, which is null when there is no anyone link,
    // along with the invite allowance. The remembered lambda is rebuilt only when one of the keyed
    // values changes; the state holders are not keys, so between rebuilds it keeps the holders it
    // first captured. The chosen capacity goes last to onAnyoneShared.
    AnyoneLinkSheet(
        shared.anyone?.capacity,
        inviteAllowance.value,
        remember(linkScope, controller, ruleToNL, notesStore, sharedEvent, shared) {
            { capacity: Int -> onAnyoneShared(shared, showAnyoneSheet, linkScope, linkBusy, linkError, ruleToNL, notesStore, controller, sharedEvent, inviteAllowance, showInviteSheet, inviteSheetTarget, showInvitesScreen, capacity) }
        },
    )
}

/**
 * Acts on the people-and-visibility picker: sets who sees the event, whose
 * calendar it is on and who can edit it, then resends it to the chosen people.
 *
 * Calendar cover and editors are each clipped to the people who can see the
 * event.
 */
internal fun onPeopleChosen(
    controller: EventDetailController,
    onUpdateEvent: (EventSeries) -> Unit,
    onResendTo: (String) -> Unit,
    showPeopleSheet: MutableState<Boolean>,
    people: PeopleChoices,
) {
    // Starts from controller.currentEvent() at the moment of choosing, not from a series captured
    // earlier. Clipping works like this: canSee {a, b}, onCalendarOf {b, c} and editableBy {c}
    // give onCalendarOf {b} and an empty editableBy.
    onUpdateEvent(
        controller.currentEvent().copy(
            audience = EventAudience.Members(people.canSee),
            onCalendarOf = people.onCalendarOf intersect people.canSee,
            editableBy = people.editableBy intersect people.canSee,
        ),
    )
    // Resend only to chosen people whose calendar the event is on.
    for (person in people.resendTo intersect people.onCalendarOf intersect people.canSee) onResendTo(person)
    // The sheet closes only after the update and the resends have been handed on, so both see the
    // new choices first. For resends, resendTo {a, b, c} meeting onCalendarOf {b, c} and canSee
    // {b} leaves only b.
    showPeopleSheet.value = false
}

/** Applies the tags the user picked to the open event. */
internal fun onTagsPicked(
    event: EventSeries,
    repeatEditing: RepeatEditing,
    onEdit: (EventSeries) -> Unit,
    showTagPicker: MutableState<Boolean>,
    picked: List<EventTag>,
) {
    // The edit is prepared first so that RepeatEditing can judge the series exactly as it would be
    // saved.
    val next = event.withTags(picked)
    // Tags are compared as ordered id lists, so picking [2, 1] for an event tagged [1, 2] counts
    // as a change and is saved, while picking [1, 2] saves nothing. An edit that refusesLoop
    // rejects is dropped without saving.
    if (picked.map { it.id } != event.tags.map { it.id } && !repeatEditing.refusesLoop(next)) onEdit(next)
    // The picker closes whether or not an edit went through.
    showTagPicker.value = false
}

/**
 * Hands name and colour to onAddTag and returns its result unchanged, which may be null.
 */
private fun addTagHandler(onAddTag: (String, Colour) -> EventTag?, name: String, colour: Colour): EventTag? = onAddTag(name, colour)

/**
 * Only stores the choice; nothing reaches the event until confirmColour applies it.
 */
private fun onColourPicked(pendingColour: MutableState<Colour?>, it: Colour) { pendingColour.value = it }

/**
 * Applies the pending colour to the open event, shaded for the current
 * theme, then clears it and closes the colour sheet.
 */
internal fun confirmColour(
    pendingColour: MutableState<Colour?>,
    onEdit: (EventSeries) -> Unit,
    currentTheme: ThemeColourTransformer.Theme,
    controller: EventDetailController,
    showColourSheet: MutableState<Boolean>,
) {
    // Reads the current event at confirm time and shades the colour for the given theme. With no
    // pending colour, no edit is sent, but the clearing and closing below still run.
    pendingColour.value?.let { onEdit(controller.currentEvent().withPickedColour(it, currentTheme)) }
    pendingColour.value = null
    showColourSheet.value = false
}

/**
 * Saves a description edited from the notes side through the notes store,
 * and shows the new text only once it is saved.
 */
internal fun saveDescriptionHandler(
    notesStore: EventNotesStore,
    event: EventSeries,
    onStorageFull: () -> Unit,
    descriptionText: MutableState<String>,
    updated: String,
) {
    // saveDescription returns whether the save succeeded and receives onStorageFull to report a
    // full store. On failure descriptionText keeps its previous value.
    if (notesStore.saveDescription(notesEvent(event), updated, onStorageFull)) descriptionText.value = updated
}

private fun linksStepChanged(linksStep: MutableState<LinksStep>, it: LinksStep) { linksStep.value = it }

/**
 * The local list is updated before the callback runs, so the screen shows the change even while
 * the callback is still acting on it.
 */
private fun linksChanged(onLinksChange: (List<EventLink>) -> Unit, currentLinks: MutableState<List<EventLink>>, changed: List<EventLink>) {
    currentLinks.value = changed
    onLinksChange(changed)
}

private fun phoneNumbersStepChanged(phoneNumbersStep: MutableState<PhoneNumbersStep>, it: PhoneNumbersStep) {
    phoneNumbersStep.value = it
}

/**
 * Same order as for links: local state first, then the callback with the full new list.
 */
private fun phoneNumbersChanged(
    onPhoneNumbersChange: (List<PhoneNumber>) -> Unit,
    currentPhoneNumbers: MutableState<List<PhoneNumber>>,
    changed: List<PhoneNumber>,
) {
    currentPhoneNumbers.value = changed
    onPhoneNumbersChange(changed)
}

/**
 * Hands straight to shareInvite, which gets linkNotice so it can post a message about the share.
 */
private fun shareInviteHandler(event: EventSeries, linkNotice: MutableState<String?>, it: Invite) = shareInvite(event, linkNotice, it)

/**
 * Hands straight to copyInvite with the clipboard and the notice holder.
 */
private fun copyInviteHandler(clipboard: ClipboardManager, linkNotice: MutableState<String?>, it: Invite) = copyInvite(clipboard, linkNotice, it)

/**
 * Storing the invite in openPerson is how the person's detail is opened; clearing it closes the
 * detail again.
 */
private fun openPersonHandler(openPerson: MutableState<Invite?>, it: Invite) { openPerson.value = it }

/**
 * Passes every holder through to removePerson unchanged, so it can mark the link busy, report
 * errors and update the shared event and allowance.
 */
private fun removePersonHandler(
    shared: SharedEvent,
    linkScope: CoroutineScope,
    linkBusy: MutableState<Boolean>,
    linkError: MutableState<String?>,
    ruleToNL: RuleToNL,
    notesStore: EventNotesStore?,
    controller: EventDetailController,
    sharedEvent: MutableState<SharedEvent?>,
    inviteAllowance: MutableState<InviteAllowance?>,
    showInviteSheet: MutableState<Boolean>,
    inviteSheetTarget: MutableState<InviteSheetTarget?>,
    showInvitesScreen: MutableState<Boolean>,
    it: Invite,
) = removePerson(shared, linkScope, linkBusy, linkError, ruleToNL, notesStore, controller, sharedEvent, inviteAllowance, showInviteSheet, inviteSheetTarget, showInvitesScreen, it)

/**
 * Same pass-through as removePersonHandler, with the list of people to add as the last argument.
 */
private fun addPeopleHandler(
    shared: SharedEvent,
    linkScope: CoroutineScope,
    linkBusy: MutableState<Boolean>,
    linkError: MutableState<String?>,
    ruleToNL: RuleToNL,
    notesStore: EventNotesStore?,
    controller: EventDetailController,
    sharedEvent: MutableState<SharedEvent?>,
    inviteAllowance: MutableState<InviteAllowance?>,
    showInviteSheet: MutableState<Boolean>,
    inviteSheetTarget: MutableState<InviteSheetTarget?>,
    showInvitesScreen: MutableState<Boolean>,
    it: List<String>,
) = addPeople(shared, linkScope, linkBusy, linkError, ruleToNL, notesStore, controller, sharedEvent, inviteAllowance, showInviteSheet, inviteSheetTarget, showInvitesScreen, it)

/** Republishes the invites with the given sender; an empty one is cleared. */
private fun shareWithOptionsHandler(
    shared: SharedEvent,
    linkScope: CoroutineScope,
    linkBusy: MutableState<Boolean>,
    linkError: MutableState<String?>,
    ruleToNL: RuleToNL,
    notesStore: EventNotesStore?,
    controller: EventDetailController,
    sharedEvent: MutableState<SharedEvent?>,
    inviteAllowance: MutableState<InviteAllowance?>,
    showInviteSheet: MutableState<Boolean>,
    inviteSheetTarget: MutableState<InviteSheetTarget?>,
    showInvitesScreen: MutableState<Boolean>,
    from: String
) = publishInvites(linkScope, linkBusy, linkError, ruleToNL, notesStore, controller, sharedEvent, inviteAllowance, showInviteSheet, inviteSheetTarget, showInvitesScreen, shared.toChoices().let { c -> c.copy(options = c.options.copy(from.ifEmpty { null })) })

/**
 * Republishes the event's current choices from shared.toChoices() without changing them.
 */
private fun publishSharedInvites(
    shared: SharedEvent,
    linkScope: CoroutineScope,
    linkBusy: MutableState<Boolean>,
    linkError: MutableState<String?>,
    ruleToNL: RuleToNL,
    notesStore: EventNotesStore?,
    controller: EventDetailController,
    sharedEvent: MutableState<SharedEvent?>,
    inviteAllowance: MutableState<InviteAllowance?>,
    showInviteSheet: MutableState<Boolean>,
    inviteSheetTarget: MutableState<InviteSheetTarget?>,
    showInvitesScreen: MutableState<Boolean>,
) = publishInvites(linkScope, linkBusy, linkError, ruleToNL, notesStore, controller, sharedEvent, inviteAllowance, showInviteSheet, inviteSheetTarget, showInvitesScreen, shared.toChoices())

/**
 * Hands straight to shareAnyone with the event and the notice holder.
 */
private fun shareAnyoneHandler(event: EventSeries, linkNotice: MutableState<String?>, it: AnyoneLink) = shareAnyone(event, linkNotice, it)

/**
 * Calls LinkedInvites directly rather than through a passed-in dependency, so it needs no screen
 * state.
 */
private fun retryPhone(it: PhoneRequest) {
    LinkedInvites.retry(it)
}

/**
 * Dismissal also goes straight to LinkedInvites, with the same request object.
 */
private fun dismissPhone(it: PhoneRequest) {
    LinkedInvites.dismiss(it)
}

/**
 * Forwards in the same way as shareInviteHandler.
 */
private fun shareInviteAgain(event: EventSeries, linkNotice: MutableState<String?>, it: Invite) = shareInvite(event, linkNotice, it)

/**
 * Forwards in the same way as copyInviteHandler.
 */
private fun copyInviteAgain(clipboard: ClipboardManager, linkNotice: MutableState<String?>, it: Invite) = copyInvite(clipboard, linkNotice, it)

/** Republishes the invites with a new invite for the given name added. */
internal fun addNamedInvite(
    shared: SharedEvent,
    linkScope: CoroutineScope,
    linkBusy: MutableState<Boolean>,
    linkError: MutableState<String?>,
    ruleToNL: RuleToNL,
    notesStore: EventNotesStore?,
    controller: EventDetailController,
    sharedEvent: MutableState<SharedEvent?>,
    inviteAllowance: MutableState<InviteAllowance?>,
    showInviteSheet: MutableState<Boolean>,
    inviteSheetTarget: MutableState<InviteSheetTarget?>,
    showInvitesScreen: MutableState<Boolean>,
    name: String
) = publishInvites(linkScope, linkBusy, linkError, ruleToNL, notesStore, controller, sharedEvent, inviteAllowance, showInviteSheet, inviteSheetTarget, showInvitesScreen, shared.toChoices().let { it.copy(invites = it.invites + InviteDraft(newInviteId(), name)) })

/*
 * Renders the tags field of an event: adding a tag opens the tag picker,
 * choosing a tag goes through the edit callback.
 */
@Composable
private fun EventTagsFieldRow(
    event: EventSeries,
    onEdit: (EventTag) -> Unit,
    showTagPicker: MutableState<Boolean>
) {
    // No keys, so this lambda is built once and keeps the first showTagPicker holder it was given
    // for as long as this row stays in composition.
    val openTagPicker = remember {
        { showTagPicker.value = true }
    }
    // Keyed on onEdit and event, with the calculation passed as the third positional argument.
    // Removing a tag in the field calls onEdit with that tag.
    val removeTag = androidx.compose.runtime.remember(
        onEdit,
        event,
        {
            { tag: EventTag -> onEdit(tag) }
        })
    // The field takes the tags straight from the event, spans the full width, and carries the
    // "page.tags" help topic.
    EventTagsField(
        tags = event.tags,
        onAdd = openTagPicker,
        modifier = Modifier
            .fillMaxWidth()
            .helpTopic("page.tags"),
        onRemove = removeTag
    )
}
