package com.ralrazo.ui.screens.base_event

import androidx.compose.runtime.Composable
import com.ralrazo.data.EventRepository
import com.ralrazo.data.RuleLoop
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventOwner
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.sharing.OnYourCalendarStatus
import com.ralrazo.sharing.PartnerAnswer
import com.ralrazo.sharing.eventlink.ReceivedEvent
import com.ralrazo.ui.sheets.SubPanelHostState
import com.example.cal.RuleOutput
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

// Top-level helpers of the event detail screen: small callbacks that ignore or
// forward their arguments, plus the recomposition thunks that pass every argument
// on to EventDetailScreen.

private fun ignoreSeriesSplit(series: EventSeries, output: RuleOutput, updated: EventSeries) {}

/**
 * Always returns null, whatever the id, so every lookup through it finds no series.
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

private fun emptyStringForDate(id: String, date: LocalDate): String = ""

private fun emptyStringForString(it: String): String = ""

/**
 * Always returns an empty list. endDate may be null and is not read.
 */
private fun emptyListForDates(id: String, date: LocalDate, endDate: LocalDate?): List<*> = emptyList<Any?>()

/**
 * Returns true for every string, the empty one included.
 */
private fun trueForString(it: String): Boolean = true

/**
 * Always null, for every series.
 */
private fun ruleLoopNone(it: EventSeries): RuleLoop? = null

private fun ruleLoopNoneAgain(it: EventSeries): RuleLoop? = null

private fun emptyListForSeries(it: EventSeries): List<*> = emptyList<Any?>()

private fun ignoreTag(it: EventTag) {}

private fun emptySetForString(it: String): Set<*> = emptySet<Any?>()

private fun ignoreStringPair(first: String, second: String) {}

/**
 * Reports NotPutThere for every series and never any other status.
 */
private fun notPutThereStatus(it: EventSeries): OnYourCalendarStatus = OnYourCalendarStatus.NotPutThere

/**
 * False for every series.
 */
private fun falseForSeries(it: EventSeries): Boolean = false

private fun ignoreSeriesAnswer(series: EventSeries, answer: PartnerAnswer) {}

/**
 * No received event is ever found; this always returns null.
 */
private fun receivedEventNone(it: EventSeries): ReceivedEvent? = null

/**
 * Forwards (event, answer) in that order and drops the callback's result.
 */
private fun answerPartnerEvent(onAnswerPartnerEvent: (Any?, Any?) -> Any?, event: EventSeries, answer: PartnerAnswer) {
    onAnswerPartnerEvent(event, answer)
}

/**
 * Takes the date before the series but builds EventInstance(target, occurrence) with the series
 * first. Keep that constructor order if the parameters are reordered.
 */
private fun openOccurrenceEvent(onOpenEvent: (Any?) -> Any?, occurrence: LocalDate, target: EventSeries) {
    onOpenEvent(EventInstance(target, occurrence))
}

/**
 * Whatever onSetCompleted returns is dropped; this helper always yields Unit. The argument order
 * is (eventId, occurrence, done).
 */
private fun setCompletedOccurrence(
    onSetCompleted: (Any?, Any?, Any?) -> Any?,
    eventId: String,
    occurrence: LocalDate,
    done: Boolean,
) {
    onSetCompleted(eventId, occurrence, done)
}

private fun editOccurrence(
    onEditOccurrence: (Any?, Any?, Any?) -> Any?,
    event: EventSeries,
    occurrence: LocalDate,
    edited: EventSeries,
) {
    onEditOccurrence(event, occurrence, edited)
}

/**
 * splitAt is the RuleOutput the series is split at. It goes in the middle slot, (event, splitAt,
 * edited), the same order editFromHereOnwardAgain and editFromHereOnwardOnceMore use.
 */
private fun editFromHereOnward(
    onEditFromHereOnward: (Any?, Any?, Any?) -> Any?,
    event: EventSeries,
    splitAt: RuleOutput,
    edited: EventSeries,
) {
    onEditFromHereOnward(event, splitAt, edited)
}

private fun deleteOccurrence(
    onDeleteOccurrence: (Any?, Any?) -> Any?,
    eventId: String,
    date: LocalDate,
) {
    onDeleteOccurrence(eventId, date)
}

/**
 * The list is passed on unchanged and unchecked, so an empty list reaches onLinksChange as is.
 */
private fun linksChange(
    onLinksChange: (Any?, Any?) -> Any?,
    eventId: String,
    links: List<*>,
) {
    onLinksChange(eventId, links)
}

/**
 * Same forwarding as setCompletedOccurrence but a separate function, so editing one leaves the
 * other unchanged.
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
 * Identical to editOccurrence and editOccurrenceOnceMore. Each copy must be kept in step on its
 * own.
 */
private fun editOccurrenceAgain(
    onEditOccurrence: (Any?, Any?, Any?) -> Any?,
    event: EventSeries,
    occurrence: LocalDate,
    edited: EventSeries,
) {
    onEditOccurrence(event, occurrence, edited)
}

private fun editFromHereOnwardAgain(
    onEditFromHereOnward: (Any?, Any?, Any?) -> Any?,
    event: EventSeries,
    splitAt: RuleOutput,
    edited: EventSeries,
) {
    onEditFromHereOnward(event, splitAt, edited)
}

/**
 * Identical to deleteOccurrence and deleteOccurrenceOnceMore. The callback gets (eventId, date).
 */
private fun deleteOccurrenceAgain(
    onDeleteOccurrence: (Any?, Any?) -> Any?,
    eventId: String,
    date: LocalDate,
) {
    onDeleteOccurrence(eventId, date)
}

private fun linksChangeAgain(
    onLinksChange: (Any?, Any?) -> Any?,
    eventId: String,
    links: List<*>,
) {
    onLinksChange(eventId, links)
}

/**
 * The list is passed on unchanged and unchecked, so an empty list reaches onPhoneNumbersChange as
 * is.
 */
private fun phoneNumbersChange(
    onPhoneNumbersChange: (Any?, Any?) -> Any?,
    eventId: String,
    numbers: List<*>,
) {
    onPhoneNumbersChange(eventId, numbers)
}

private fun editOccurrenceOnceMore(
    onEditOccurrence: (Any?, Any?, Any?) -> Any?,
    event: EventSeries,
    occurrence: LocalDate,
    edited: EventSeries,
) {
    onEditOccurrence(event, occurrence, edited)
}

private fun editFromHereOnwardOnceMore(
    onEditFromHereOnward: (Any?, Any?, Any?) -> Any?,
    event: EventSeries,
    splitAt: RuleOutput,
    edited: EventSeries,
) {
    onEditFromHereOnward(event, splitAt, edited)
}

private fun deleteOccurrenceOnceMore(
    onDeleteOccurrence: (Any?, Any?) -> Any?,
    eventId: String,
    date: LocalDate,
) {
    onDeleteOccurrence(eventId, date)
}

/**
 * Only event.id reaches onResend, never the series itself. The callback gets (id, memberId) in
 * that order.
 */
private fun resendToMember(onResend: (Any?, Any?) -> Any?, event: EventSeries, memberId: String) {
    onResend(event.id, memberId)
}

/**
 * Returns null for every received event, series and date, so callers must handle a missing look.
 */
@Composable
private fun inviteCopyLook(received: ReceivedEvent, series: EventSeries, date: LocalDate): InviteCopyLook? = null

/**
 * Passes all 46 arguments by position, so their order must match EventDetailScreen's parameter
 * order exactly. Many callbacks share a function type, such as (Any?) -> Any?, so swapping two of
 * them still compiles and only misroutes at runtime.
 */
@Suppress("unused")
@Composable
private fun recomposeEventDetailScreen(
    eventId: String,
    occurrence: LocalDate,
    events: Map<*, *>,
    tick: LocalTime,
    availableTags: List<*>,
    onAddTag: (Any?, Any?) -> Any?,
    onEdit: (Any?) -> Any?,
    onLinksChange: (Any?, Any?) -> Any?,
    onPhoneNumbersChange: (Any?, Any?) -> Any?,
    onEditOccurrence: (Any?, Any?, Any?) -> Any?,
    onEditFromHereOnward: (Any?, Any?, Any?) -> Any?,
    onDelete: (Any?) -> Any?,
    findEventById: (Any?) -> Any?,
    onDeleteKeepingVariants: (Any?) -> Any?,
    onDeleteOccurrence: (Any?, Any?) -> Any?,
    onSetCompleted: (Any?, Any?, Any?) -> Any?,
    onOpenEditor: (Any?) -> Any?,
    onOpenEditorForOccurrence: (Any?, Any?) -> Any?,
    onAddVariant: (Any?) -> Any?,
    onOpenEvent: (Any?) -> Any?,
    onInnerEventClick: (Any?) -> Any?,
    onAddInnerEvent: (Any?) -> Any?,
    ruleToNL: (Any?, Any?) -> Any?,
    resolveRuleForMonth: (Any?, Any?, Any?) -> Any?,
    onParseNl: (Any?) -> Any?,
    onExpandRule: (Any?, Any?, Any?) -> Any?,
    onValidateDsl: (Any?) -> Any?,
    findLoop: (Any?) -> Any?,
    findStandingLoop: (Any?) -> Any?,
    findUnseen: (Any?) -> Any?,
    onClose: () -> Any?,
    onOpenDefaultAlerts: () -> Any?,
    onRedeemCode: () -> Any?,
    onOpenTag: (Any?) -> Any?,
    panelHost: SubPanelHostState,
    owner: EventOwner,
    sharingMembers: List<*>,
    declinedBy: (Any?) -> Any?,
    onResend: (Any?, Any?) -> Any?,
    onYourCalendarStatus: (Any?) -> Any?,
    ownerLetsYouEdit: (Any?) -> Any?,
    onAnswerPartnerEvent: (Any?, Any?) -> Any?,
    checkClash: (Any?, Any?, Any?) -> Any?,
    inviteOf: (Any?) -> Any?,
    inviteLook: (Any?, Any?, Any?, Any?, Any?) -> Any?,
    repository: EventRepository,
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
 * Passes the same 46 arguments by name, so reordering EventDetailScreen's parameters does not
 * misroute anything here. Renaming a parameter, though, breaks this call at compile time.
 */
@Composable
private fun recomposeEventDetailScreenAgain(
    eventId: String,
    occurrence: LocalDate,
    events: Map<*, *>,
    tick: LocalTime,
    availableTags: List<*>,
    onAddTag: (Any?, Any?) -> Any?,
    onEdit: (Any?) -> Any?,
    onLinksChange: (Any?, Any?) -> Any?,
    onPhoneNumbersChange: (Any?, Any?) -> Any?,
    onEditOccurrence: (Any?, Any?, Any?) -> Any?,
    onEditFromHereOnward: (Any?, Any?, Any?) -> Any?,
    onDelete: (Any?) -> Any?,
    findEventById: (Any?) -> Any?,
    onDeleteKeepingVariants: (Any?) -> Any?,
    onDeleteOccurrence: (Any?, Any?) -> Any?,
    onSetCompleted: (Any?, Any?, Any?) -> Any?,
    onOpenEditor: (Any?) -> Any?,
    onOpenEditorForOccurrence: (Any?, Any?) -> Any?,
    onAddVariant: (Any?) -> Any?,
    onOpenEvent: (Any?) -> Any?,
    onInnerEventClick: (Any?) -> Any?,
    onAddInnerEvent: (Any?) -> Any?,
    ruleToNL: (Any?, Any?) -> Any?,
    resolveRuleForMonth: (Any?, Any?, Any?) -> Any?,
    onParseNl: (Any?) -> Any?,
    onExpandRule: (Any?, Any?, Any?) -> Any?,
    onValidateDsl: (Any?) -> Any?,
    findLoop: (Any?) -> Any?,
    findStandingLoop: (Any?) -> Any?,
    findUnseen: (Any?) -> Any?,
    onClose: () -> Any?,
    onOpenDefaultAlerts: () -> Any?,
    onRedeemCode: () -> Any?,
    onOpenTag: (Any?) -> Any?,
    panelHost: SubPanelHostState,
    owner: EventOwner,
    sharingMembers: List<*>,
    declinedBy: (Any?) -> Any?,
    onResend: (Any?, Any?) -> Any?,
    onYourCalendarStatus: (Any?) -> Any?,
    ownerLetsYouEdit: (Any?) -> Any?,
    onAnswerPartnerEvent: (Any?, Any?) -> Any?,
    checkClash: (Any?, Any?, Any?) -> Any?,
    inviteOf: (Any?) -> Any?,
    inviteLook: (Any?, Any?, Any?, Any?, Any?) -> Any?,
    repository: EventRepository,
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
