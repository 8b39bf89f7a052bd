package com.ralrazo.ui.screens.base_event

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.updateChangedFlags
import com.ralrazo.data.EventRepository
import com.ralrazo.data.RuleLoop
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventOwner
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.models.time
import com.ralrazo.models.withTags
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.screens.oneOffEditState
import com.ralrazo.ui.sheets.SubPanelHostState
import com.example.cal.RuleOutput
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

// Restarts EventDetailScreen with the same arguments when its scope recomposes.
private fun recomposeEventDetailScreenFirst(
    eventId: String,
    occurrence: LocalDate?,
    events: Map<String, EventSeries>,
    tick: LocalTime,
    availableTags: List<EventTag>,
    onAddTag: (String, Colour) -> EventTag,
    onEdit: (EventSeries) -> Unit,
    onLinksChange: (EventSeries, List<RepeatLinkDraft>) -> Unit,
    onPhoneNumbersChange: (EventSeries, List<RepeatLinkDraft>) -> Unit,
    onEditOccurrence: (EventSeries, LocalDate, EventSeries) -> Unit,
    onEditFromHereOnward: (EventSeries, RuleOutput, EventSeries) -> Unit,
    onDelete: (EventSeries) -> Unit,
    findEventById: (String) -> EventSeries?,
    onDeleteKeepingVariants: (EventSeries) -> Unit,
    onDeleteOccurrence: (EventSeries, LocalDate) -> Unit,
    onSetCompleted: (EventSeries, LocalDate, Boolean) -> Unit,
    onOpenEditor: (EventSeries) -> Unit,
    onOpenEditorForOccurrence: (EventSeries, LocalDate) -> Unit,
    onAddVariant: (EventSeries) -> Unit,
    onOpenEvent: (EventInstance) -> Unit,
    onInnerEventClick: (EventInstance) -> Unit,
    onAddInnerEvent: (EventSeries) -> Unit,
    ruleToNL: (String, LocalDate) -> String,
    resolveRuleForMonth: (String, Int, Int) -> String,
    onParseNl: (String) -> String,
    onExpandRule: (String, LocalDate, LocalDate?) -> List<EventSeries>,
    onValidateDsl: (String) -> Boolean,
    findLoop: (EventSeries) -> RuleLoop?,
    findStandingLoop: (EventSeries) -> RuleLoop?,
    findUnseen: (EventSeries) -> List<EventSeries>,
    onClose: () -> Unit,
    onOpenDefaultAlerts: () -> Unit,
    onRedeemCode: () -> Unit,
    onOpenTag: (EventTag) -> Unit,
    panelHost: SubPanelHostState,
    owner: EventOwner,
    sharingMembers: List<EventOwner>,
    declinedBy: (EventSeries) -> List<EventOwner>,
    onResend: (EventSeries, EventOwner) -> Unit,
    onYourCalendarStatus: (EventSeries) -> Unit,
    ownerLetsYouEdit: (EventSeries) -> Boolean,
    onAnswerPartnerEvent: (EventSeries, Boolean) -> Unit,
    checkClash: (EventSeries, LocalDate, LocalTime) -> List<EventSeries>,
    inviteOf: (EventSeries) -> String?,
    inviteLook: (String, String, LocalDate, LocalTime, Boolean) -> String,
    repository: EventRepository,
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
    // Bit 0 of the first changed-flags word is set so this restart counts as forced, and the body
    // runs again even if no argument differs. Each flag word goes through updateChangedFlags
    // before it is passed back. The default masks pass through as they came.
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
        composer,
        updateChangedFlags(changed or 1),
        updateChangedFlags(changed1),
        updateChangedFlags(changed2),
        updateChangedFlags(changed3),
        updateChangedFlags(changed4),
        default,
        default1
    )
}

// Restarts EventDetailScreen with the same arguments when its scope recomposes.
private fun recomposeEventDetailScreenSecond(
    eventId: String,
    occurrence: LocalDate?,
    events: Map<String, EventSeries>,
    tick: LocalTime,
    availableTags: List<EventTag>,
    onAddTag: (String, Colour) -> EventTag,
    onEdit: (EventSeries) -> Unit,
    onLinksChange: (EventSeries, List<RepeatLinkDraft>) -> Unit,
    onPhoneNumbersChange: (EventSeries, List<RepeatLinkDraft>) -> Unit,
    onEditOccurrence: (EventSeries, LocalDate, EventSeries) -> Unit,
    onEditFromHereOnward: (EventSeries, RuleOutput, EventSeries) -> Unit,
    onDelete: (EventSeries) -> Unit,
    findEventById: (String) -> EventSeries?,
    onDeleteKeepingVariants: (EventSeries) -> Unit,
    onDeleteOccurrence: (EventSeries, LocalDate) -> Unit,
    onSetCompleted: (EventSeries, LocalDate, Boolean) -> Unit,
    onOpenEditor: (EventSeries) -> Unit,
    onOpenEditorForOccurrence: (EventSeries, LocalDate) -> Unit,
    onAddVariant: (EventSeries) -> Unit,
    onOpenEvent: (EventInstance) -> Unit,
    onInnerEventClick: (EventInstance) -> Unit,
    onAddInnerEvent: (EventSeries) -> Unit,
    ruleToNL: (String, LocalDate) -> String,
    resolveRuleForMonth: (String, Int, Int) -> String,
    onParseNl: (String) -> String,
    onExpandRule: (String, LocalDate, LocalDate?) -> List<EventSeries>,
    onValidateDsl: (String) -> Boolean,
    findLoop: (EventSeries) -> RuleLoop?,
    findStandingLoop: (EventSeries) -> RuleLoop?,
    findUnseen: (EventSeries) -> List<EventSeries>,
    onClose: () -> Unit,
    onOpenDefaultAlerts: () -> Unit,
    onRedeemCode: () -> Unit,
    onOpenTag: (EventTag) -> Unit,
    panelHost: SubPanelHostState,
    owner: EventOwner,
    sharingMembers: List<EventOwner>,
    declinedBy: (EventSeries) -> List<EventOwner>,
    onResend: (EventSeries, EventOwner) -> Unit,
    onYourCalendarStatus: (EventSeries) -> Unit,
    ownerLetsYouEdit: (EventSeries) -> Boolean,
    onAnswerPartnerEvent: (EventSeries, Boolean) -> Unit,
    checkClash: (EventSeries, LocalDate, LocalTime) -> List<EventSeries>,
    inviteOf: (EventSeries) -> String?,
    inviteLook: (String, String, LocalDate, LocalTime, Boolean) -> String,
    repository: EventRepository,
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
    // This repeats the first restart function argument for argument. Any parameter added to
    // EventDetailScreen must be added to all three restart functions, or they stop compiling.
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
        composer,
        updateChangedFlags(changed or 1),
        updateChangedFlags(changed1),
        updateChangedFlags(changed2),
        updateChangedFlags(changed3),
        updateChangedFlags(changed4),
        default,
        default1
    )
}

// Restarts EventDetailScreen with the same arguments when its scope recomposes.
private fun recomposeEventDetailScreenThird(
    eventId: String,
    occurrence: LocalDate?,
    events: Map<String, EventSeries>,
    tick: LocalTime,
    availableTags: List<EventTag>,
    onAddTag: (String, Colour) -> EventTag,
    onEdit: (EventSeries) -> Unit,
    onLinksChange: (EventSeries, List<RepeatLinkDraft>) -> Unit,
    onPhoneNumbersChange: (EventSeries, List<RepeatLinkDraft>) -> Unit,
    onEditOccurrence: (EventSeries, LocalDate, EventSeries) -> Unit,
    onEditFromHereOnward: (EventSeries, RuleOutput, EventSeries) -> Unit,
    onDelete: (EventSeries) -> Unit,
    findEventById: (String) -> EventSeries?,
    onDeleteKeepingVariants: (EventSeries) -> Unit,
    onDeleteOccurrence: (EventSeries, LocalDate) -> Unit,
    onSetCompleted: (EventSeries, LocalDate, Boolean) -> Unit,
    onOpenEditor: (EventSeries) -> Unit,
    onOpenEditorForOccurrence: (EventSeries, LocalDate) -> Unit,
    onAddVariant: (EventSeries) -> Unit,
    onOpenEvent: (EventInstance) -> Unit,
    onInnerEventClick: (EventInstance) -> Unit,
    onAddInnerEvent: (EventSeries) -> Unit,
    ruleToNL: (String, LocalDate) -> String,
    resolveRuleForMonth: (String, Int, Int) -> String,
    onParseNl: (String) -> String,
    onExpandRule: (String, LocalDate, LocalDate?) -> List<EventSeries>,
    onValidateDsl: (String) -> Boolean,
    findLoop: (EventSeries) -> RuleLoop?,
    findStandingLoop: (EventSeries) -> RuleLoop?,
    findUnseen: (EventSeries) -> List<EventSeries>,
    onClose: () -> Unit,
    onOpenDefaultAlerts: () -> Unit,
    onRedeemCode: () -> Unit,
    onOpenTag: (EventTag) -> Unit,
    panelHost: SubPanelHostState,
    owner: EventOwner,
    sharingMembers: List<EventOwner>,
    declinedBy: (EventSeries) -> List<EventOwner>,
    onResend: (EventSeries, EventOwner) -> Unit,
    onYourCalendarStatus: (EventSeries) -> Unit,
    ownerLetsYouEdit: (EventSeries) -> Boolean,
    onAnswerPartnerEvent: (EventSeries, Boolean) -> Unit,
    checkClash: (EventSeries, LocalDate, LocalTime) -> List<EventSeries>,
    inviteOf: (EventSeries) -> String?,
    inviteLook: (String, String, LocalDate, LocalTime, Boolean) -> String,
    repository: EventRepository,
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
    // This is the same forced restart as the other two. The composer goes in by position, straight
    // after repository, ahead of the flag words.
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
        composer,
        updateChangedFlags(changed or 1),
        updateChangedFlags(changed1),
        updateChangedFlags(changed2),
        updateChangedFlags(changed3),
        updateChangedFlags(changed4),
        default,
        default1
    )
}

/**
 * Both arguments are ignored and EventTag.none comes back, so no tag is ever created through this.
 */
private fun noEventTag(unusedString: String, unusedColour: Colour): EventTag =
    EventTag.none

/**
 * The list is ignored, so nothing is saved.
 */
private fun ignoreList(item: List<RepeatLinkDraft>) {}

/**
 * This discards its list, the same as ignoreList.
 */
private fun ignoreAlternateList(item: List<RepeatLinkDraft>) {}

/**
 * The series is ignored.
 */
private fun ignoreSeries(item: EventSeries) {}

/**
 * Both arguments are ignored, and the result is Unit.
 */
private fun ignoreRuleAndSeries(unusedOutput: RuleOutput, unusedSeries: EventSeries) = Unit

/**
 * The date is ignored.
 */
private fun ignoreDate(item: LocalDate) {}

/**
 * The instance is ignored, so nothing opens.
 */
private fun ignoreInstance(item: EventInstance) {}

/**
 * This discards its instance, the same as ignoreInstance.
 */
private fun ignoreOtherInstance(item: EventInstance) {}

/**
 * The result is always an empty string, whatever rule or date is given.
 */
private fun emptyTitleFor(unusedString: String, unusedDate: LocalDate): String =
    ""

/**
 * Any input maps to an empty string.
 */
private fun emptyString(item: String): String =
    ""

/**
 * The result is always empty, so no series is ever produced, whatever the rule or range.
 */
private fun emptyEvents(unusedString: String, unusedDate: LocalDate, unusedDate1: LocalDate?): List<EventSeries> =
    emptyList()

/**
 * Every string is reported valid, including an empty one.
 */
private fun alwaysTrue(item: String): Boolean =
    true

/**
 * No loop is ever reported for any series.
 */
private fun noRuleLoop(item: EventSeries): RuleLoop? =
    null

/**
 * No standing loop is ever reported.
 */
private fun noStandingLoop(item: EventSeries): RuleLoop? =
    null

/**
 * The result is always an empty list, so no series is ever reported unseen.
 */
private fun noUnseenEvents(item: EventSeries): List<EventSeries> =
    emptyList()

/**
 * The tag is ignored.
 */
private fun ignoreTag(item: EventTag) {}

/**
 * The string is ignored.
 */
private fun ignoreString(item: String) {}

private fun saveSplitSeries(
    onSaveFromHereOnward: (RuleOutput, EventSeries) -> Unit,
    unusedSeries: EventSeries,
    splitAt: RuleOutput,
    edited: EventSeries
) {
    // The series argument is dropped. Only the split point and the edited series reach the save
    // callback, in that order.
    onSaveFromHereOnward(splitAt, edited)
}

private fun confirmDeleteOccurrence(
    onDeleteOccurrence: (LocalDate) -> Unit,
    occurrence: LocalDate,
    confirmingDelete: MutableState<Boolean>
) {
    // The confirmation flag is cleared before the delete runs. The dialog is then already
    // dismissed if the callback throws or closes this screen.
    setConfirmingDelete(confirmingDelete, false)
    onDeleteOccurrence(occurrence)
}

private fun confirmDeleteKeepingVariants(
    onDeleteKeepingVariants: () -> Unit,
    confirmingDelete: MutableState<Boolean>
) {
    // The dialog is dismissed before the callback, in the same order as the other two confirm
    // handlers.
    setConfirmingDelete(confirmingDelete, false)
    onDeleteKeepingVariants()
}

private fun confirmDelete(
    onDelete: () -> Unit,
    confirmingDelete: MutableState<Boolean>
) {
    // The flag is reset first, so a delete that removes the event does not leave a confirmation
    // open for it.
    setConfirmingDelete(confirmingDelete, false)
    onDelete()
}

private fun updateEditTitle(editState: EventDetailController, item: String) {
    setEditState(editState, editStateOf(editState).copy(title = item))
}

private fun finishTitleEdit(
    repeatEditing: RepeatEditing,
    event: EventSeries,
    onEdit: (EventSeries) -> Unit,
    isEditingTitle: MutableState<Boolean>,
    controller: EventDetailController,
    editState: EventDetailController
) {
    // Title editing ends before the rename is checked, so both the refused and the accepted branch
    // leave edit mode.
    setEditingTitle(isEditingTitle, false)
    // The renamed event is read from the controller, not built from the title text. A refusal is
    // judged against the whole current event.
    val renamed = currentEvent(controller)
    // A refused rename puts the event's old title back
    if (repeatEditing.refusesLoop(renamed)) {
        // A refused rename only resets the draft title to the event's stored title. onEdit is not
        // called, so nothing is saved.
        setEditState(editState, editStateOf(editState).copy(title = event.title))
    } else {
        onEdit(renamed)
    }
}

private fun openAlarmFor(
    event: EventSeries,
    controller: EventDetailController,
    occurrence: LocalDate,
    alerts: EventDetailController,
    alarmState: MutableState<AddAlertUiState?>,
    showAlarmScreen: MutableState<Boolean>,
    alert: EventAlert
) {
    // This forwards every argument unchanged by name, including both controllers, which may be the
    // same object.
    openAlarm(
        event = event,
        controller = controller,
        occurrence = occurrence,
        alerts = alerts,
        alarmState = alarmState,
        showAlarmScreen = showAlarmScreen,
        alert = alert
    )
}

private fun toggleAlert(
    onEdit: (EventSeries) -> Unit,
    alerts: EventDetailController,
    controller: EventDetailController,
    alert: EventAlert,
    on: Boolean
) {
    // The alert is matched by id, so every stored alert sharing that id takes the new on/off
    // value.
    setCurrentAlerts(alerts, withSwitched(currentAlerts(alerts), alert.id, on))
    // Flipping an alarm changes the event
    onEdit(currentEvent(controller))
}

private fun toggleDefault(
    onEdit: (EventSeries) -> Unit,
    defaults: EventDetailController,
    controller: EventDetailController,
    id: String,
    on: Boolean
) {
    // Switching a default on removes its id from the disabled set, and switching it off adds it.
    // For example, with a and b disabled, turning b on leaves only a.
    setDisabledDefaults(
        defaults,
        if (on) disabledDefaults(defaults) - id
        else disabledDefaults(defaults) + id
    )
    // The save comes after the disabled set is replaced, so currentEvent is read once the new set
    // is stored.
    onEdit(currentEvent(controller))
}

private fun openDefaultAlarm(
    event: EventSeries,
    alerts: EventDetailController,
    alarmState: MutableState<AddAlertUiState?>,
    showAlarmScreen: MutableState<Boolean>,
    alert: EventAlert
) {
    // The one-off alarm editor is seeded from this event's title, duration and time, together with
    // the full current alert list.
    setAlarmState(
        alarmState,
        oneOffEditState(
            alert,
            event.title,
            currentAlerts(alerts),
            event.duration,
            event.time
        )
    )
    // The alarm state is set before the screen is shown, so the screen never opens with the
    // previous alarm's state.
    setShowAlarmScreen(showAlarmScreen, true)
}

private fun openInnerEvent(onInnerEventClick: (EventInstance) -> Unit, occurrence: LocalDate, inner: EventSeries) {
    // The inner event opens on the occurrence date being shown, not on any date of its own series.
    onInnerEventClick(EventInstance(event = inner, occurrenceDate = occurrence))
}

private fun openVariant(onOpenEvent: (EventInstance) -> Unit, occurrence: LocalDate, variant: EventSeries) {
    // The variant is opened for the same occurrence date as the screen it was reached from.
    onOpenEvent(EventInstance(event = variant, occurrenceDate = occurrence))
}

private fun openTarget(onOpenEvent: (EventInstance) -> Unit, occurrence: LocalDate, target: EventSeries) {
    // The target is wrapped with the current occurrence date, the same as the variant and
    // inner-event openers.
    onOpenEvent(EventInstance(event = target, occurrenceDate = occurrence))
}

private fun removeTagFromEvent(onEdit: (EventSeries) -> Unit, event: EventSeries, tag: EventTag) {
    // Tags are matched by id, not by instance, so every copy with that id is dropped. If the event
    // lacks the tag, the list is unchanged and onEdit is still called.
    val remaining = event.tags.filter { it.id != tag.id }
    onEdit(event.withTags(remaining))
}
