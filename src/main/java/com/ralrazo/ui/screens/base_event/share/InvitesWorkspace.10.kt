package com.ralrazo.ui.screens.base_event.share

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.sharing.eventlink.Invite
import com.ralrazo.sharing.eventlink.SharedEvent
import kotlinx.datetime.LocalDate

/** Stores the date chosen in the picker and closes the picker. */
private fun pickForDate(forDate: MutableState<LocalDate>, pickingDate: MutableState<Boolean>, date: LocalDate) {
    forDate.value = date
    pickingDate.value = false
}

/** Closes the remove prompt, then removes the guest. */
private fun confirmRemove(onRemovePerson: (Invite) -> Unit, person: Invite, removing: MutableState<Invite?>) {
    // The prompt is cleared before the callback, so a callback that opens a new prompt is not
    // undone.
    removing.value = null
    onRemovePerson(person)
}

/** Closes the cancel prompt, then cancels the event. */
private fun confirmCancelEvent(onCancelEvent: () -> Unit, confirmingCancel: MutableState<Boolean>) {
    confirmingCancel.value = false
    onCancelEvent()
}

/** Closes the stop-sharing prompt, then stops sharing. */
private fun confirmStopSharing(onStopSharing: () -> Unit, confirmingStop: MutableState<Boolean>) {
    confirmingStop.value = false
    onStopSharing()
}

// ── Guests ──────────────────────────────────────────────────────────────────

/** The guest table's list: one row per guest, keyed by invite id, and a note
 *  when the list is empty. */
private fun LazyListScope.guestTableItems(
    guests: List<Invite>,
    shared: SharedEvent,
    details: List<*>,
    forDate: String,
    onOpenPerson: (Invite) -> Unit,
    onRemovePerson: (Invite) -> Unit,
    onShareInvite: (Invite) -> Unit,
    onCopyInvite: (Invite) -> Unit,
    nothingMatches: Boolean,
    colors: CalendarColors,
    bodyFont: FontFamily,
) {
    // Keys must be unique within the list, since Compose throws on duplicate keys; keying by id
    // keeps each row's state with its guest when the list is filtered or reordered.
    items(guests, key = { it.id }) { invite ->
        GuestRow(invite, shared, details, forDate, onOpenPerson, onRemovePerson, onShareInvite, onCopyInvite)
    }
    // This adds the note only when no guest rows were emitted above.
    if (guests.isEmpty()) {
        item {
            // nothingMatches separates a filter that hides every guest from an event with no
            // guests.
            Text(
                if (nothingMatches) "Nobody matches." else "Nobody invited yet. Add people below.",
                Modifier.padding(16.dp), color = colors.muted, fontSize = 13.sp, fontFamily = bodyFont,
            )
        }
    }
}

/** Row menu: closes the menu, then opens the guest. */
private fun openPersonFromMenu(onOpenPerson: (Invite) -> Unit, invite: Invite, menu: MutableState<Boolean>) {
    menu.value = false
    onOpenPerson(invite)
}

/** Row menu: closes the menu, then removes the guest. */
private fun removePersonFromMenu(onRemovePerson: (Invite) -> Unit, invite: Invite, menu: MutableState<Boolean>) {
    menu.value = false
    onRemovePerson(invite)
}

/** Row menu label, addressing the guest by first name. */
@Composable
private fun ChangeInviteLabel(invite: Invite, bodyFont: FontFamily) {
    // substringBefore returns the whole name when it has no space, so "Ana Lima" gives "Ana" and
    // "Ana" stays "Ana".
    Text("Change ${invite.name.substringBefore(' ')}'s Invite", fontFamily = bodyFont)
}
