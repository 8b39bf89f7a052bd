/*
 * Builds sample share options, two invite drafts and three note choices, then renders the invite
 * people sheet with them, not busy and with no error.
 */
package com.ralrazo.ui.screens.base_event.share

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.ralrazo.sharing.eventlink.InviteChoices
import com.ralrazo.sharing.eventlink.InviteDetail
import com.ralrazo.sharing.eventlink.InviteDraft
import com.ralrazo.sharing.eventlink.ShareOptions

@Composable
private fun InvitePeopleSheetPreview() {
    // The two notesToSend names match the first two note choices below, and Instructor Pay is not
    // among them.
    val options = ShareOptions(
        from = "Sarah",
        notesToSend = listOf("Welcome", "Parking And Kit"),
        details = listOf(
            InviteDetail("Table", onTicket = true),
            InviteDetail("Guests", onTicket = true),
            InviteDetail("Plus One"),
        ),
    )
    // Priya has a value for all three details and two plus ones, while Tom has no Plus One value
    // and leaves plusOnes unset.
    val choices = InviteChoices(
        options = options,
        invites = listOf(
            InviteDraft(
                id = "p1", name = "Priya Shah",
                values = mapOf("Table" to "4", "Guests" to "2", "Plus One" to "Dev"),
                plusOnes = 2,
            ),
            InviteDraft(
                id = "p2", name = "Tom Okafor",
                values = mapOf("Table" to "4", "Guests" to "1"),
            ),
        ),
    )
    // Welcome lists Name among the details it uses, though Name is not one of the three details in
    // options.
    val groups = listOf(
        NoteChoice(name = "Welcome", usesDetails = listOf("Name", "Table")),
        NoteChoice(name = "Parking And Kit"),
        NoteChoice(name = "Instructor Pay", isPrivate = true),
    )
    InvitePeopleSheet(
        initial = choices,
        notes = groups,
        eventTitle = "Yoga In The Park",
        eventWhen = "Tuesday 20 October, 18:30. Then every Tuesday until 24 November.",
        eventColour = Color(0xFF2E8B8B),
        busy = false,
        error = null,
        onContinue = {},
    )
}
