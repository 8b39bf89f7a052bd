package com.ralrazo.ui.screens.base_event.share

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.ralrazo.CalendarColors
import com.ralrazo.sharing.eventlink.Invite
import com.ralrazo.sharing.eventlink.InviteAllowance
import com.ralrazo.sharing.eventlink.SharedEvent

@Composable
private fun RowScope.StopSharingLabel(colors: CalendarColors, bodyFont: FontFamily) {
    Text(
        text = "Stop Sharing",
        color = colors.muted,
        fontWeight = FontWeight.SemiBold,
        fontFamily = bodyFont,
    )
}

/**
 * Who has been asked: one row per invite with its plus-ones, then a row to add
 * someone by name while the allowance permits it.
 */
@Composable
private fun PeopleSection(
    shared: SharedEvent,
    canAdd: Boolean,
    onAddPerson: (String) -> Unit,
    onOpenPerson: (Invite) -> Unit,
    onShareInvite: (Invite) -> Unit,
    onCopyInvite: (Invite) -> Unit,
    newName: MutableState<String>,
) {
    // Dividers go only between invite groups, so none is drawn above the first invite.
    shared.invites.forEachIndexed { index, invite ->
        if (index > 0) CardDivider()
        // The colour comes from the position in the list, not from the invite, so removing an
        // earlier invite shifts the colours of those after it.
        InviteRow(
            invite = invite,
            options = shared.options,
            colour = personColour(index),
            onOpen = { onOpenPerson(invite) },
            onShare = { onShareInvite(invite) },
            onCopy = { onCopyInvite(invite) },
        )
        // Plus-ones sit directly under their own invite, before the next divider.
        PlusOneRows(invite)
    }
    // With no invites the add row stands alone, without a divider above it.
    if (shared.invites.isNotEmpty()) CardDivider()
    // The add row stays visible when the allowance is used up, but disabled, with a label saying
    // why.
    AddRow(
        label = if (canAdd) "Add someone by name" else "No invites left this month",
        value = newName.value,
        onValueChange = { newName.value = it },
        onCreate = { addPersonFromName(onAddPerson, newName) },
        enabled = canAdd,
    )
}

/** The from field, then the rows opening the notes and the individual invite details. */
@Composable
private fun DetailsSection(
    shared: SharedEvent,
    onFromChanged: (String) -> Unit,
    onOpenNotes: () -> Unit,
    onOpenDetails: () -> Unit,
) {
    // A missing from value shows as an empty field.
    InvitesFromRow(
        from = shared.options.from.orEmpty(),
        onFromChanged = onFromChanged,
    )
    CardDivider()
    ChevronRow(
        title = "Notes To Send",
        subtitle = asSummary(shared.options.notesToSend, empty = "None."),
        onClick = onOpenNotes,
    )
    CardDivider()
    ChevronRow(
        title = "Individual Invite Details",
        subtitle = asSummary(shared.options.details.map { it.name }, empty = "None."),
        onClick = onOpenDetails,
    )
}

/** The row opening the guest list for the door, with its summary and icon. */
@Composable
private fun GuestListRow(shared: SharedEvent, onGuestList: () -> Unit) {
    ChevronRow(
        title = "Guest List For The Door",
        subtitle = guestListSummary(shared),
        onClick = onGuestList,
        icon = { GuestListIcon() },
    )
}

/** Label of the publish button; reads "Working" while busy. */
@Composable
private fun RowScope.PublishLabel(busy: Boolean, bodyFont: FontFamily) {
    Text(
        text = if (busy) "Working" else "Publish Latest Changes",
        fontWeight = FontWeight.SemiBold,
        fontFamily = bodyFont,
    )
}

/**
 * The confirmation flag is cleared before the action runs, so the prompt closes even if
 * onCancelEvent throws.
 */
private fun cancelConfirmed(onCancelEvent: () -> Unit, confirmingCancel: MutableState<Boolean>) {
    writeConfirmingCancel(confirmingCancel, false)
    onCancelEvent()
}

/**
 * The flag is cleared first for the same reason, so the stop prompt closes even if onStopSharing
 * throws.
 */
private fun stopConfirmed(onStopSharing: () -> Unit, confirmingStop: MutableState<Boolean>) {
    writeConfirmingStop(confirmingStop, false)
    onStopSharing()
}

private fun readConfirmingStop(confirmingStop: MutableState<Boolean>): Boolean {
    return confirmingStop.value
}

private fun writeConfirmingStop(confirmingStop: MutableState<Boolean>, value: Boolean) {
    confirmingStop.value = value
}

private fun readConfirmingCancel(confirmingCancel: MutableState<Boolean>): Boolean {
    return confirmingCancel.value
}

private fun writeConfirmingCancel(confirmingCancel: MutableState<Boolean>, value: Boolean) {
    confirmingCancel.value = value
}

private fun readNewName(newName: MutableState<String>): String {
    return newName.value
}

private fun writeNewName(newName: MutableState<String>, value: String) {
    newName.value = value
}

@Composable
private fun RecomposeInvitesScreen(
    shared: SharedEvent,
    eventTitle: String,
    eventWhen: String,
    eventColour: Color,
    busy: Boolean,
    error: String?,
    onBack: () -> Unit,
    onShareInvite: (Invite) -> Unit,
    onCopyInvite: (Invite) -> Unit,
    onOpenNotes: () -> Unit,
    onOpenDetails: () -> Unit,
    onAddPerson: (String) -> Unit,
    onFromChanged: (String) -> Unit,
    onPublishLatest: () -> Unit,
    onStopSharing: () -> Unit,
    onMakeAnyoneLink: () -> Unit,
    onShareAnyone: (String) -> Unit,
    onGuestList: () -> Unit,
    notice: String?,
    phoneRequests: List<*>,
    onRetryRequest: (Any) -> Unit,
    onDismissRequest: (Any) -> Unit,
    onOpenPerson: (Invite) -> Unit,
    onCancelEvent: () -> Unit,
    allowance: InviteAllowance,
) {
    // Arguments are passed by position, so their order must match the parameter order of
    // InvitesScreen.
    InvitesScreen(
        shared,
        eventTitle,
        eventWhen,
        eventColour,
        busy,
        error,
        onBack,
        onShareInvite,
        onCopyInvite,
        onOpenNotes,
        onOpenDetails,
        onAddPerson,
        onFromChanged,
        onPublishLatest,
        onStopSharing,
        onMakeAnyoneLink,
        onShareAnyone,
        onGuestList,
        notice,
        phoneRequests,
        onRetryRequest,
        onDismissRequest,
        onOpenPerson,
        onCancelEvent,
        allowance
    )
}

/**
 * Only exactly 1 takes the singular: (1, "guest", "guests") gives "1 guest", while 0 gives "0
 * guests".
 */
private fun guestCountText(n: Int, one: String, many: String): String {
    return "$n ${if (n == 1) one else many}"
}

@Composable
private fun ShowGuestListIcon() {
    GuestListIcon()
}

private fun commitFromOnDone(
    from: String,
    onFromChanged: (String) -> Unit,
    value: MutableState<String>,
    scope: KeyboardActionScope
) {
    // Pressing the keyboard's done action commits the from value.
    commitFrom(from, onFromChanged, value)
}

// Leaving the from field commits what was typed.
private fun commitFromOnFocusLost(
    from: String,
    onFromChanged: (String) -> Unit,
    value: MutableState<String>,
    focusState: FocusState
) {
    // Gaining focus also reports a focus change, and that case is ignored.
    if (!focusState.isFocused) commitFrom(from, onFromChanged, value)
}
