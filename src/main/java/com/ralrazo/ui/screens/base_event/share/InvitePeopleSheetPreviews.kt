package com.ralrazo.ui.screens.base_event.share

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.ralrazo.sharing.eventlink.InviteChoices
import com.ralrazo.sharing.eventlink.InviteDetail
import com.ralrazo.sharing.eventlink.InviteDraft
import com.ralrazo.sharing.eventlink.ShareOptions

@Composable
private fun InvitePeopleSheetPreview() {
    // Plus One leaves required at its default, while Table and Guests pass true.
    val options = ShareOptions(
        hostName = "Sarah",
        groups = listOf("Welcome", "Parking And Kit"),
        requiredDetails = listOf(
            InviteDetail("Table", required = true),
            InviteDetail("Guests", required = true),
            InviteDetail("Plus One"),
        ),
    )
    // Tom's answers leave out the optional Plus One. Only Priya answers all three details and sets
    // recommendedGuests.
    val choices = InviteChoices(
        options = options,
        drafts = listOf(
            InviteDraft(
                id = "p1", name = "Priya Shah",
                answers = mapOf("Table" to "4", "Guests" to "2", "Plus One" to "Dev"),
                recommendedGuests = 2,
            ),
            InviteDraft(
                id = "p2", name = "Tom Okafor",
                answers = mapOf("Table" to "4", "Guests" to "1"),
            ),
        ),
    )
    // Instructor Pay is not one of the options' groups. It is also the only selected entry.
    val groups = listOf(
        NoteChoice(groupTitle = "Welcome", suggests = listOf("Name", "Table")),
        NoteChoice(groupTitle = "Parking And Kit"),
        NoteChoice(groupTitle = "Instructor Pay", selected = true),
    )
    // Runs with premium false and no cycleLabel.
    InvitePeopleSheet(
        choices = choices,
        groups = groups,
        eventName = "Yoga In The Park",
        eventWhen = "Tuesday 20 October, 18:30. Then every Tuesday until 24 November.",
        accent = Color(0xFF2E8B8B),
        premium = false,
        cycleLabel = null,
        onClose = {},
    )
}
