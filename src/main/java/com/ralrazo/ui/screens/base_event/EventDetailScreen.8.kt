package com.ralrazo.ui.screens.base_event

import androidx.compose.runtime.MutableState
import com.ralrazo.models.EventSeries
import com.ralrazo.notes.EventNotesStore
import com.ralrazo.sharing.collectSharedEventReplies
import com.ralrazo.sharing.publishEventFromApp
import com.ralrazo.sharing.sharedEventFor
import com.ralrazo.sharing.withdrawSharedEvent
import com.ralrazo.sharing.eventlink.InviteAllowance
import com.ralrazo.sharing.eventlink.InviteChoices
import com.ralrazo.sharing.eventlink.InviteLimitException
import com.ralrazo.sharing.eventlink.SharedEvent
import com.ralrazo.ui.screens.base_event.share.InviteSheetTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate

// Publish the current event with the chosen invites; on success close the invite
// sheet and open the invites list, otherwise show why publishing failed.
@Suppress("FunctionName")
private fun EventDetailViewPublishInvites(
    linkScope: CoroutineScope,
    linkBusy: MutableState<Boolean>,
    linkError: MutableState<String?>,
    ruleToNL: (String, LocalDate) -> String,
    notesStore: EventNotesStore,
    controller: EventDetailController,
    sharedEvent: MutableState<SharedEvent?>,
    inviteAllowance: MutableState<InviteAllowance?>,
    showInviteSheet: MutableState<Boolean>,
    inviteSheetTarget: MutableState<InviteSheetTarget?>,
    showInvitesScreen: MutableState<Boolean>,
    choices: InviteChoices,
) {
    linkScope.launch {
        linkBusy.value = true
        // Clear the last error first so an old message does not stay up during a new attempt.
        linkError.value = null
        // runCatching turns any throwable into a failure without rethrowing, so the busy flag
        // below is reset after both success and failure.
        runCatching {
            // The current event is read when the coroutine runs, not when the invites were chosen.
            publishEventFromApp(eventDetailViewCurrentEvent(controller), choices, ruleToNL, notesStore)
        }.onSuccess { record ->
            sharedEvent.value = record
            eventDetailViewRefreshAllowance(inviteAllowance)
            showInviteSheet.value = false
            inviteSheetTarget.value = null
            showInvitesScreen.value = true
        }.onFailure { t ->
            linkError.value = when (t) {
                is InviteLimitException ->
                    "Sorry, this is ${t.over} over your monthly invite limit."
                else -> "Could not publish. ${t.message ?: "The server did not answer."}"
            }
        }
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
    linkScope.launch {
        linkBusy.value = true
        linkError.value = null
        // A null record leaves the stored shared event as it was instead of clearing it.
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
    linkScope.launch {
        // The old error stays up until the withdrawal succeeds.
        linkBusy.value = true
        runCatching { withdrawSharedEvent(event.id) }
            .onSuccess {
                // Reload from the local record rather than setting null; the invites list stays
                // open if a record is still found.
                sharedEvent.value = sharedEventFor(event.id)
                if (sharedEvent.value == null) showInvitesScreen.value = false
                linkError.value = null
            }
            .onFailure { linkError.value = "Could not reach the server to stop sharing." }
        linkBusy.value = false
    }
}
