package com.ralrazo.ui.screens.base_event

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrazo.models.EventSeries
import com.ralrazo.notes.EventNotesStore
import com.ralrazo.sharing.LinkedInvites
import com.ralrazo.sharing.PhoneRequest
import com.ralrazo.sharing.eventlink.AnyoneLink
import com.ralrazo.sharing.eventlink.GuestListBuilder
import com.ralrazo.sharing.eventlink.GuestListChoices
import com.ralrazo.sharing.eventlink.Invite
import com.ralrazo.sharing.eventlink.InviteAllowance
import com.ralrazo.sharing.eventlink.InviteChoices
import com.ralrazo.sharing.eventlink.InviteDraft
import com.ralrazo.sharing.eventlink.SharedEvent
import com.ralrazo.sharing.inviteWhenLine
import com.ralrazo.sharing.saveGuestListChoices
import com.ralrazo.sharing.shareGuestList
import com.ralrazo.sharing.toChoices
import com.ralrazo.ui.screens.AddAlertUiState
import com.ralrazo.ui.screens.base_event.share.InviteSheetTarget
import com.ralrazo.ui.screens.base_event.share.newInviteId
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.LocalDate

// Publishes the event's invites with the link option set to the given text,
// or cleared when the text is empty.
private fun publishInvitesFromText(
    shared: SharedEvent,
    linkScope: CoroutineScope,
    linkBusy: MutableState<Boolean>,
    linkError: MutableState<String>,
    ruleToNL: (String, LocalDate) -> String,
    notesStore: EventNotesStore,
    controller: EventDetailController,
    sharedEvent: MutableState<SharedEvent?>,
    inviteAllowance: MutableState<InviteAllowance>,
    showInviteSheet: MutableState<Boolean>,
    inviteSheetTarget: MutableState<InviteSheetTarget?>,
    showInvitesScreen: MutableState<Boolean>,
    from: String
) {
    val choices = shared.toChoices()
    val options = choices.options
    // Only the link option changes. An empty text becomes null and clears the link, while any
    // other text, including spaces, is kept as given.
    publishInvites(
        linkScope, linkBusy, linkError, ruleToNL, notesStore, controller, sharedEvent,
        inviteAllowance, showInviteSheet, inviteSheetTarget, showInvitesScreen,
        choices.copy(
            options = options.copy(
                link = from.ifEmpty { null }
            )
        )
    )
}

// Publishes the event's invites as they are.
private fun publishInvitesFromShared(
    shared: SharedEvent,
    linkScope: CoroutineScope,
    linkBusy: MutableState<Boolean>,
    linkError: MutableState<String>,
    ruleToNL: (String, LocalDate) -> String,
    notesStore: EventNotesStore,
    controller: EventDetailController,
    sharedEvent: MutableState<SharedEvent?>,
    inviteAllowance: MutableState<InviteAllowance>,
    showInviteSheet: MutableState<Boolean>,
    inviteSheetTarget: MutableState<InviteSheetTarget?>,
    showInvitesScreen: MutableState<Boolean>
) {
    // Republishes the current choices without any change.
    publishInvites(
        linkScope, linkBusy, linkError, ruleToNL, notesStore, controller, sharedEvent,
        inviteAllowance, showInviteSheet, inviteSheetTarget, showInvitesScreen,
        shared.toChoices()
    )
}

// Shares the link that anyone can open.
private fun shareAnyoneLink(
    event: EventSeries,
    linkNotice: MutableState<String>,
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
    setOpenPerson(openPerson, invite)
}

// Closes the open person and publishes the invites with this draft in place
// of the one with the same id. Keeps every other one as it is.
private fun updateInviteDraft(
    choices: InviteChoices,
    openPerson: MutableState<Invite?>,
    linkScope: CoroutineScope,
    linkBusy: MutableState<Boolean>,
    linkError: MutableState<String>,
    ruleToNL: (String, LocalDate) -> String,
    notesStore: EventNotesStore,
    controller: EventDetailController,
    sharedEvent: MutableState<SharedEvent?>,
    inviteAllowance: MutableState<InviteAllowance>,
    showInviteSheet: MutableState<Boolean>,
    inviteSheetTarget: MutableState<InviteSheetTarget?>,
    showInvitesScreen: MutableState<Boolean>,
    draft: InviteDraft
) {
    // The open person is closed before publishing, so it is no longer shown while the publish
    // runs.
    setOpenPerson(openPerson, null)
    // Matches by id only. If no invite has the draft's id, the list is published unchanged and the
    // draft is not added. If several invites share that id, every one of them is replaced.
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
    linkError: MutableState<String>,
    ruleToNL: (String, LocalDate) -> String,
    notesStore: EventNotesStore,
    controller: EventDetailController,
    sharedEvent: MutableState<SharedEvent?>,
    inviteAllowance: MutableState<InviteAllowance>,
    showInviteSheet: MutableState<Boolean>,
    inviteSheetTarget: MutableState<InviteSheetTarget?>,
    showInvitesScreen: MutableState<Boolean>
) {
    // The open person is closed first, so it is no longer shown once that person has been removed.
    setOpenPerson(openPerson, null)
    // Removes every invite carrying this id. If none carries it, the list is published unchanged.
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
    boxScope: BoxScope,
    showGuestListSheet: MutableState<Boolean>,
    sharedEvent: MutableState<SharedEvent?>,
    controller: EventDetailController,
    linkError: MutableState<String>,
    choices: GuestListChoices
) {
    // The sheet is hidden first, so it closes even when saving or sharing fails afterwards.
    setGuestListSheetShown(showGuestListSheet, false)
    // when saving gives nothing back, the shared event is kept with these choices
    val kept = saveGuestListChoices(event.id, choices) ?: shared.copy(guestList = choices)
    // The kept event is set before building the list, so it stays stored even if building or
    // sharing fails below.
    setSharedEvent(sharedEvent, kept)
    // the when line for the chosen date, or the event's own one when no date
    // is chosen, it does not parse, or it gives no line
    val whenLine = choices.forDate
        ?.let { value -> runCatching { LocalDate.parse(value) }.getOrNull() }
        ?.let { date -> inviteWhenLine(currentEvent(controller), date) }
        ?: inviteWhenLine(currentEvent(controller))
    // Building and sharing run together, so a failure in either becomes one link error. The text
    // is trimmed, so an exception with no message leaves no trailing space after the full stop.
    runCatching {
        val list = GuestListBuilder.build(kept, choices, event.title, whenLine)
        shareGuestList(list, choices.make)
    }.onFailure { exception ->
        setLinkError(linkError, "The guest list could not be made. ${exception.message ?: ""}".trim())
    }
}

// Adds a new invite for each name and publishes them with the others.
private fun addPeople(
    shared: SharedEvent,
    linkScope: CoroutineScope,
    linkBusy: MutableState<Boolean>,
    linkError: MutableState<String>,
    ruleToNL: (String, LocalDate) -> String,
    notesStore: EventNotesStore,
    controller: EventDetailController,
    sharedEvent: MutableState<SharedEvent?>,
    inviteAllowance: MutableState<InviteAllowance>,
    showInviteSheet: MutableState<Boolean>,
    inviteSheetTarget: MutableState<InviteSheetTarget?>,
    showInvitesScreen: MutableState<Boolean>,
    names: List<String>
) {
    val c = shared.toChoices()
    // Each name gets a fresh id, so a repeated name gives separate invites. An empty list of names
    // publishes the invites unchanged.
    val drafts = names.map { name -> InviteDraft(id = newInviteId(), name = name) }
    // New drafts go after the existing invites, which keep their order.
    publishInvites(
        linkScope, linkBusy, linkError, ruleToNL, notesStore, controller, sharedEvent,
        inviteAllowance, showInviteSheet, inviteSheetTarget, showInvitesScreen,
        c.copy(invites = c.invites + drafts)
    )
}

// Publishes the invites without this person. Keeps the others.
private fun removePerson(
    shared: SharedEvent,
    linkScope: CoroutineScope,
    linkBusy: MutableState<Boolean>,
    linkError: MutableState<String>,
    ruleToNL: (String, LocalDate) -> String,
    notesStore: EventNotesStore,
    controller: EventDetailController,
    sharedEvent: MutableState<SharedEvent?>,
    inviteAllowance: MutableState<InviteAllowance>,
    showInviteSheet: MutableState<Boolean>,
    inviteSheetTarget: MutableState<InviteSheetTarget?>,
    showInvitesScreen: MutableState<Boolean>,
    person: Invite
) {
    // Works from the shared event's own choices, not from a list held by the caller, so edits not
    // yet published are not part of this list.
    val c = shared.toChoices()
    publishInvites(
        linkScope, linkBusy, linkError, ruleToNL, notesStore, controller, sharedEvent,
        inviteAllowance, showInviteSheet, inviteSheetTarget, showInvitesScreen,
        c.copy(invites = c.invites.filterNot { it.id == person.id })
    )
}

// Keep a change to the alert fields as it is asked for.
private fun onAlarmStateChanged(alarmState: MutableState<AddAlertUiState>, state: AddAlertUiState) {
    setAlarmState(alarmState, state)
}

/**
 * Sections appear in call order, with the 16 dp gap placed between the tags block and the add
 * details block.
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
