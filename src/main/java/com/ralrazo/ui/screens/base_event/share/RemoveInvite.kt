/*
 * Builds two confirmation dialogs, one for removing a single invite and one for cancelling a whole
 * event, plus a bottom sheet for editing an invite. Both dialogs go through one private helper
 * that fixes the choice order and colours and treats dismissal as keeping. The sheet host holds a
 * local flag so that the sheet's remove action only opens the confirmation, and the caller's
 * onRemove runs only after the user confirms.
 */
package com.ralrazo.ui.screens.base_event.share

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.ralrazo.LocalCalendarColors
import com.ralrazo.sharing.eventlink.Invite
import com.ralrazo.sharing.eventlink.InviteDetail
import com.ralrazo.sharing.eventlink.InviteDraft
import com.ralrazo.ui.components.AppConfirmDialog
import com.ralrazo.ui.components.ConfirmChoice
import com.ralrazo.ui.sheets.AppBottomSheet
import kotlin.collections.listOf
import kotlin.text.substringBefore
import kotlin.text.trim

/**
 * Confirmation for removing one person's invite, naming them by first name
 * (or "this person" when the name is empty).
 */
@Composable
fun RemoveInviteDialog(
    name: String,
    onRemove: () -> Unit,
    onKeep: () -> Unit,
) {
    // Only the first word of the trimmed name is used: "  Ana Maria " becomes "Ana Maria" and then
    // "Ana", while an empty or all-space name trims to "" and falls back to "this person".
    val person = name.trim().substringBefore(' ').ifEmpty { "this person" }
    ConfirmDialog(
        title = "Remove $person's Invite?",
        text = "$person's link stops working, and so does any plus-one place " +
            "they passed on. $person is told you un-invited them, and it's " +
            "crossed out on their calendar if they added it.",
        confirm = "Remove",
        keep = "Keep",
        onConfirm = onRemove,
        onKeep = onKeep,
    )
}

/**
 * Confirmation for cancelling the whole event; a blank title is shown as
 * "This Event".
 */
@Composable
fun CancelEventDialog(
    title: String,
    onCancel: () -> Unit,
    onKeep: () -> Unit,
) {
    // ifBlank also replaces a whitespace-only title; any other title is shown untrimmed.
    val which = title.ifBlank { "This Event" }
    ConfirmDialog(
        title = "Cancel $which?",
        text = "Everyone invited is told it's cancelled, plus ones included, " +
            "and it's crossed out on their calendars if they added it. " +
            "This can't be undone.",
        confirm = "Cancel Event",
        keep = "Keep It",
        onConfirm = onCancel,
        onKeep = onKeep,
    )
}

@Composable
private fun ConfirmDialog(
    title: String,
    text: String,
    confirm: String,
    keep: String,
    onConfirm: () -> Unit,
    onKeep: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    // Keep comes first in the muted colour and confirm second in the danger colour, and dismissing
    // the dialog calls onKeep, so closing it without choosing never confirms.
    AppConfirmDialog(
        title = title,
        text = text,
        choices = listOf(
            ConfirmChoice(keep, colors.muted, onKeep),
            ConfirmChoice(confirm, colors.danger, onConfirm),
        ),
        onDismiss = onKeep,
    )
}

/**
 * Bottom sheet for editing one person's invite, asking for confirmation
 * before the invite is removed.
 */
@Composable
fun InvitePersonSheetHost(
    invite: Invite,
    index: Int,
    details: List<InviteDetail>,
    onDismiss: () -> Unit,
    onSave: (InviteDraft) -> Unit,
    onRemove: () -> Unit,
) {
    // Held with remember, so the flag persists across recompositions and starts false whenever
    // this host enters composition.
    var askingAboutRemoval by remember { mutableStateOf(false) }

    AppBottomSheet(
        onDismiss = onDismiss,
        title = invite.name,
    ) {
        // The draft is rebuilt from the invite's fields each time this content recomposes, and the
        // sheet's remove action only raises the flag.
        InvitePersonSheet(
            draft = InviteDraft(
                id = invite.id,
                name = invite.name,
                values = invite.values,
                personalNote = invite.personalNote,
                ticket = invite.ticket,
                plusOnes = invite.plusOnes,
            ),
            details = details,
            colour = personColour(index),
            onRemove = { askingAboutRemoval = true },
            onContinue = onSave,
        )
    }

    // The dialog is drawn over the open sheet; both choices clear the flag, and only confirming
    // also calls onRemove.
    if (askingAboutRemoval) {
        RemoveInviteDialog(
            name = invite.name,
            onRemove = {
                askingAboutRemoval = false
                onRemove()
            },
            onKeep = { askingAboutRemoval = false },
        )
    }
}
