package com.ralrazo.ui.screens.base_event

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.ralrazo.help.helpTopic
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventSeries
import com.ralrazo.models.isDateSpan
import com.ralrazo.models.isSingleInstanceVariant
import com.ralrazo.sharing.LinkedInvites
import com.ralrazo.sharing.cancelSharedEvent
import com.ralrazo.sharing.eventlink.AnyoneLink
import com.ralrazo.sharing.eventlink.Invite
import com.ralrazo.sharing.eventlink.InviteAllowance
import com.ralrazo.sharing.eventlink.SharedEvent
import com.ralrazo.sharing.shareText
import com.ralrazo.sharing.sharedEventFor
import com.ralrazo.ui.screens.AddAlertUiState
import com.ralrazo.ui.screens.base_event.alerts.alertSheetFor
import com.ralrazo.datatypes.TreeSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate

// Cancels the shared event on the server, then reloads its link state.
private fun cancelEvent(
    linkScope: CoroutineScope,
    linkBusy: MutableState<Boolean>,
    event: EventSeries,
    sharedEvent: MutableState<SharedEvent?>,
    showInvitesScreen: MutableState<Boolean>,
    linkError: MutableState<String?>,
) {
    // linkBusy is set before the request and cleared at the end whether the cancel succeeded or
    // failed, because runCatching keeps failures from leaving the coroutine early.
    linkScope.launch {
        linkBusy.value = true
        runCatching { cancelSharedEvent(event.id) }
            .onSuccess {
                // Re-reads the link state instead of clearing it locally. The invites screen
                // closes only when nothing is shared any more.
                sharedEvent.value = sharedEventFor(event.id)
                if (sharedEvent.value == null) {
                    showInvitesScreen.value = false
                }
                // A stale error is cleared only after a successful cancel. On failure the previous
                // link state is kept.
                linkError.value = null
            }
            .onFailure {
                linkError.value = "Could not reach the server to cancel the event."
            }
        // This runs after either branch, so the busy flag never stays set once the cancel call
        // returns or throws.
        linkBusy.value = false
    }
}

private fun shareInvite(event: EventSeries, linkNotice: MutableState<String?>, invite: Invite) {
    shareText(event.title, invite.link.link().url())
    // The ready-to-paste notice appears only when invites are linked. Sharing itself happens
    // either way.
    if (LinkedInvites.isLinked) {
        linkNotice.value = "${invite.name}'s link is ready to paste"
    }
}

private fun copyInvite(clipboard: ClipboardManager, linkNotice: MutableState<String?>, invite: Invite) {
    clipboard.setText(AnnotatedString(invite.link.link().url()))
    // Unlike sharing, copying always sets a notice.
    linkNotice.value = "Copied ${invite.name}'s link"
}

private fun shareAnyone(event: EventSeries, linkNotice: MutableState<String?>, anyone: AnyoneLink) {
    shareText(event.title, anyone.link.link().url())
    if (LinkedInvites.isLinked) {
        linkNotice.value = "The link for anyone is ready to paste"
    }
}

// Only possible once the event is shared; refreshes the allowance before showing the sheet.
private fun makeAnyoneLink(
    sharedEvent: MutableState<SharedEvent?>,
    inviteAllowance: MutableState<InviteAllowance>,
    showAnyoneSheet: MutableState<Boolean>,
) {
    // With no shared event there is no link to offer, so neither the allowance nor the sheet is
    // touched.
    if (sharedEvent.value == null) {
        return
    }
    // The allowance is refreshed first so the sheet opens with the current value.
    refreshAllowance(inviteAllowance)
    showAnyoneSheet.value = true
}

// Opens the alarm sheet, either for a new alert or for editing `existing`.
private fun openAlarm(
    event: EventSeries,
    controller: EventDetailController,
    occurrence: LocalDate,
    currentAlertsDelegate: EventDetailController,
    alarmState: MutableState<AddAlertUiState>,
    showAlarmScreen: MutableState<Boolean>,
    existing: EventAlert? = null,
) {
    // The alert set is read from the controller at call time, so the sheet sees the latest alerts.
    val currentAlerts: TreeSet<EventAlert> by currentAlertsDelegate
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
    var editState: EventDetailEditState by editStateDelegate
    // The edit state takes the new rule before the series is saved, so both hold the same dslRule.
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
    val editState: EventDetailEditState by editStateDelegate
    // Variants show a "variant of <base>" breadcrumb above the title that
    // jumps back to the base event; other events get a plain eyebrow.
    if (baseEvent != null) {
        // The variant breadcrumb shows the base event's title.
        val baseId = baseEvent.title
        VariantEyebrow(
            baseEventTitle = baseId,
            prefix = if (event.isSingleInstanceVariant) "EDITED FOR THIS DAY ·" else "VARIANT OF",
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
    Spacer(modifier = Modifier.height(10.dp))
    // Centered title: click to edit, Done to confirm.
    CenteredTitle(
        title = editState.title,
        isEditing = isEditingTitle.value,
        onEdit = remember { { isEditingTitle.value = true } },
        onTextChange = { text -> applyTitleEdit(editStateDelegate, text) },
        onDone = {
            editRepeatingTitle(repeatEditing, event, onEdit, isEditingTitle, controller, editStateDelegate)
        },
        // The title carries the page's help topic.
        modifier = Modifier.helpTopic("page.title"),
    )

    // Thin colour strip under the title.
    Spacer(modifier = Modifier.height(16.dp))
    EventColourDivider(eventColor = eventColor)
}
