package com.ralrazo.ui.screens.base_event

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import com.ralrazo.links.EventLink
import com.ralrazo.links.LinksStep
import com.ralrazo.models.EventAudience
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.models.withPickedColour
import com.ralrazo.models.withTags
import com.ralrazo.notes.EventNotesStore
import com.ralrazo.notes.notesEvent
import com.ralrazo.phonenumbers.PhoneNumber
import com.ralrazo.phonenumbers.PhoneNumbersStep
import com.ralrazo.save.saveDescription
import com.ralrazo.sharing.LinkedInvites
import com.ralrazo.sharing.PhoneRequest
import com.ralrazo.sharing.eventlink.AnyoneLink
import com.ralrazo.sharing.eventlink.Invite
import com.ralrazo.sharing.eventlink.InviteAllowance
import com.ralrazo.sharing.eventlink.InviteDraft
import com.ralrazo.sharing.eventlink.SharedEvent
import com.ralrazo.sharing.toChoices
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.new_event.PeopleChoices
import com.ralrazo.ui.screens.base_event.share.AnyoneLinkSheet
import com.ralrazo.ui.screens.base_event.share.newInviteId
import kotlinx.coroutines.CoroutineScope

/**
 * Content of the anyone-link sheet: shows the current link capacity and the
 * invite allowance, and hands the chosen capacity on.
 */
@Composable
private fun ColumnScope.anyoneLinkSection(
    shared: SharedEvent,
    linkScope: CoroutineScope,
    controller: EventDetailController,
    ruleToNL: RuleToNL,
    notesStore: EventNotesStore,
    sharedEvent: MutableState<SharedEvent?>,
    inviteAllowance: MutableState<InviteAllowance>,
    showAnyoneSheet: MutableState<Boolean>,
    linkBusy: MutableState<Boolean>,
    linkError: MutableState<String?>,
    showInviteSheet: MutableState<Boolean>,
    inviteSheetTarget: MutableState<Invite?>,
    showInvitesScreen: MutableState<Boolean>,
) {
    // The capacity is null when the event has no anyone link. The handler lambda is remembered, so
    // the sheet gets the same instance across recompositions. It is rebuilt when shared or another
    // key changes, so it works on the current snapshot of shared rather than an earlier one.
    AnyoneLinkSheet(
        shared.anyone?.capacity,
        inviteAllowanceValue(inviteAllowance),
        remember(linkScope, controller, ruleToNL, notesStore, sharedEvent, shared) {
            { capacity: Int? -> anyoneSheetHandler(shared, showAnyoneSheet, linkScope, linkBusy, linkError, ruleToNL, notesStore, controller, sharedEvent, inviteAllowance, showInviteSheet, inviteSheetTarget, showInvitesScreen, capacity) }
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
private fun onPeopleChosen(
    controller: EventDetailController,
    onUpdateEvent: (EventSeries) -> Unit,
    onResendTo: (NeighbourId) -> Unit,
    showPeopleSheet: MutableState<Boolean>,
    people: PeopleChoices,
) {
    // The current user is always kept as an editor. For example, canSee {A, B}, onCalendarOf {B,
    // C} and editableBy {C} give onCalendarOf {B} and an empty editableBy.
    onUpdateEvent(
        currentEvent(controller).copy(
            audience = EventAudience.Members(people.canSee),
            selfCanEdit = true,
            onCalendarOf = people.onCalendarOf intersect people.canSee,
            editableBy = people.editableBy intersect people.canSee,
        ),
    )
    // Resend only to chosen people whose calendar the event is on.
    for (person in people.resendTo intersect people.onCalendarOf) onResendTo(person)
    // The sheet closes only after the update and all resends have been issued.
    showPeopleSheet.setShowPeopleSheet(false)
}

/** Applies the tags the user picked to the open event. */
private fun onTagsPicked(
    event: EventSeries,
    repeatEditing: RepeatEditing,
    onEdit: (EventSeries) -> Unit,
    showTagPicker: MutableState<Boolean>,
    picked: List<EventTag>,
) {
    val next = event.withTags(picked)
    // An edit counts only when the ordered list of tag ids differs, so reordering the same tags is
    // an edit but picking the same ids in the same order is not. Even a real change is dropped
    // when repeatEditing.refusesLoop rejects the tagged event. The picker closes in every case.
    if (picked.map { it.id } != event.tags.map { it.id } && !repeatEditing.refusesLoop(next)) onEdit(next)
    showTagPicker.setShowTagPicker(false)
}

private fun addTagHandler(onAddTag: (String, Colour) -> EventTag?, name: String, colour: Colour): EventTag? = onAddTag(name, colour)

private fun onColourPicked(pendingColour: MutableState<Colour?>, it: Colour) = pendingColour.setPendingColour(it)

/**
 * Applies the pending colour to the open event, shaded for the current
 * theme, then clears it and closes the colour sheet.
 */
private fun confirmColour(
    pendingColour: MutableState<Colour?>,
    onEdit: (EventSeries) -> Unit,
    currentTheme: ThemeColourTransformer.Theme,
    controller: EventDetailController,
    showColourSheet: MutableState<Boolean>,
) {
    // The event is read from the controller when the colour is confirmed, not when the sheet
    // opened, so other edits made meanwhile are kept. With no pending colour nothing is edited,
    // but the pending value is still cleared and the sheet still closes.
    pendingColour.pendingColourValue()?.let { onEdit(currentEvent(controller).withPickedColour(it, currentTheme)) }
    pendingColour.setPendingColour(null)
    showColourSheet.setShowColourSheet(false)
}

/**
 * Saves a description edited from the notes side through the notes store,
 * and shows the new text only once it is saved.
 */
private fun saveDescriptionHandler(
    notesStore: EventNotesStore,
    event: EventSeries,
    onStorageFull: () -> Unit,
    descriptionText: MutableState<String>,
    updated: String,
) {
    // The field changes only when saveDescription reports success. On failure it keeps the old
    // text, and any storage-full handling is left to saveDescription through onStorageFull.
    if (saveDescription(notesStore, notesEvent(event), updated, onStorageFull)) descriptionText.setDescriptionText(updated)
}

private fun linksStepChanged(linksStep: MutableState<LinksStep>, it: LinksStep) = linksStep.setLinksStep(it)

private fun linksChanged(onLinksChange: (List<EventLink>) -> Unit, currentLinks: MutableState<List<EventLink>>, changed: List<EventLink>) {
    // The local copy is set before the caller is told, so the list on screen follows the change at
    // once.
    currentLinks.setCurrentLinks(changed)
    onLinksChange(changed)
}

private fun phoneNumbersStepChanged(phoneNumbersStep: MutableState<PhoneNumbersStep>, it: PhoneNumbersStep) =
    phoneNumbersStep.setPhoneNumbersStep(it)

private fun phoneNumbersChanged(
    onPhoneNumbersChange: (List<PhoneNumber>) -> Unit,
    currentPhoneNumbers: MutableState<List<PhoneNumber>>,
    changed: List<PhoneNumber>,
) {
    // Same order as for links: the local copy first, then the caller.
    currentPhoneNumbers.setCurrentPhoneNumbers(changed)
    onPhoneNumbersChange(changed)
}

private fun shareInviteHandler(event: EventSeries, linkNotice: MutableState<String?>, it: Invite) = shareInvite(event, linkNotice, it)

private fun copyInviteHandler(clipboard: ClipboardManager, linkNotice: MutableState<String?>, it: Invite) = copyInvite(clipboard, linkNotice, it)

private fun openPersonHandler(openPerson: MutableState<Invite?>, it: Invite) = openPerson.setOpenPerson(it)

private fun removePersonHandler(
    shared: SharedEvent,
    linkScope: CoroutineScope,
    linkBusy: MutableState<Boolean>,
    linkError: MutableState<String?>,
    ruleToNL: RuleToNL,
    notesStore: EventNotesStore,
    controller: EventDetailController,
    sharedEvent: MutableState<SharedEvent?>,
    inviteAllowance: MutableState<InviteAllowance>,
    showInviteSheet: MutableState<Boolean>,
    inviteSheetTarget: MutableState<Invite?>,
    showInvitesScreen: MutableState<Boolean>,
    it: Invite,
) = removePerson(shared, linkScope, linkBusy, linkError, ruleToNL, notesStore, controller, sharedEvent, inviteAllowance, showInviteSheet, inviteSheetTarget, showInvitesScreen, it)

private fun addPeopleHandler(
    shared: SharedEvent,
    linkScope: CoroutineScope,
    linkBusy: MutableState<Boolean>,
    linkError: MutableState<String?>,
    ruleToNL: RuleToNL,
    notesStore: EventNotesStore,
    controller: EventDetailController,
    sharedEvent: MutableState<SharedEvent?>,
    inviteAllowance: MutableState<InviteAllowance>,
    showInviteSheet: MutableState<Boolean>,
    inviteSheetTarget: MutableState<Invite?>,
    showInvitesScreen: MutableState<Boolean>,
    it: List<NeighbourId>,
) = addPeople(shared, linkScope, linkBusy, linkError, ruleToNL, notesStore, controller, sharedEvent, inviteAllowance, showInviteSheet, inviteSheetTarget, showInvitesScreen, it)

/** Republishes the invites with the given sender; an empty one is cleared. */
private fun shareWithOptionsHandler(
    shared: SharedEvent,
    linkScope: CoroutineScope,
    linkBusy: MutableState<Boolean>,
    linkError: MutableState<String?>,
    ruleToNL: RuleToNL,
    notesStore: EventNotesStore,
    controller: EventDetailController,
    sharedEvent: MutableState<SharedEvent?>,
    inviteAllowance: MutableState<InviteAllowance>,
    showInviteSheet: MutableState<Boolean>,
    inviteSheetTarget: MutableState<Invite?>,
    showInvitesScreen: MutableState<Boolean>,
    from: String
) = publishInvites(linkScope, linkBusy, linkError, ruleToNL, notesStore, controller, sharedEvent, inviteAllowance, showInviteSheet, inviteSheetTarget, showInvitesScreen, shared.toChoices().let { c -> c.copy(options = c.options.copy(from.ifEmpty { null })) })

/**
 * Republishes the current invite choices unchanged.
 */
private fun publishSharedInvites(
    shared: SharedEvent,
    linkScope: CoroutineScope,
    linkBusy: MutableState<Boolean>,
    linkError: MutableState<String?>,
    ruleToNL: RuleToNL,
    notesStore: EventNotesStore,
    controller: EventDetailController,
    sharedEvent: MutableState<SharedEvent?>,
    inviteAllowance: MutableState<InviteAllowance>,
    showInviteSheet: MutableState<Boolean>,
    inviteSheetTarget: MutableState<Invite?>,
    showInvitesScreen: MutableState<Boolean>,
) = publishInvites(linkScope, linkBusy, linkError, ruleToNL, notesStore, controller, sharedEvent, inviteAllowance, showInviteSheet, inviteSheetTarget, showInvitesScreen, shared.toChoices())

private fun shareAnyoneHandler(event: EventSeries, linkNotice: MutableState<String?>, it: AnyoneLink) = shareAnyone(event, linkNotice, it)

/**
 * Retrying and dismissing a phone request go through LinkedInvites, not through this screen's
 * state.
 */
private fun retryPhone(it: PhoneRequest) {
    LinkedInvites.retry(it)
}

private fun dismissPhone(it: PhoneRequest) {
    LinkedInvites.dismiss(it)
}

private fun shareInviteAgain(event: EventSeries, linkNotice: MutableState<String?>, it: Invite) = shareInvite(event, linkNotice, it)

private fun copyInviteAgain(clipboard: ClipboardManager, linkNotice: MutableState<String?>, it: Invite) = copyInvite(clipboard, linkNotice, it)

/** Republishes the invites with a new invite for the given name added. */
private fun addNamedInvite(
    shared: SharedEvent,
    linkScope: CoroutineScope,
    linkBusy: MutableState<Boolean>,
    linkError: MutableState<String?>,
    ruleToNL: RuleToNL,
    notesStore: EventNotesStore,
    controller: EventDetailController,
    sharedEvent: MutableState<SharedEvent?>,
    inviteAllowance: MutableState<InviteAllowance>,
    showInviteSheet: MutableState<Boolean>,
    inviteSheetTarget: MutableState<Invite?>,
    showInvitesScreen: MutableState<Boolean>,
    name: String
) = publishInvites(linkScope, linkBusy, linkError, ruleToNL, notesStore, controller, sharedEvent, inviteAllowance, showInviteSheet, inviteSheetTarget, showInvitesScreen, shared.toChoices().let { it.copy(invites = it.invites + InviteDraft(newInviteId(), name)) })
