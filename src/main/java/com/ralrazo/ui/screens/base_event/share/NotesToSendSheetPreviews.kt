package com.ralrazo.ui.screens.base_event.share

import androidx.compose.runtime.Composable

@Composable
private fun NotesToSendSheetPreview() {
    // Welcome suggests Name, which is not in requiredDetails. Instructor Pay is selected but
    // missing from chosenGuideIds.
    NotesToSendSheet(
        stagedGroups = listOf(
            NoteChoice(
                groupTitle = "Welcome",
                suggests = listOf("Name", "Table", "Guests"),
            ),
            NoteChoice(groupTitle = "Parking And Kit"),
            NoteChoice(
                groupTitle = "Bring A Friend",
                suggests = listOf("Plus One"),
            ),
            NoteChoice(groupTitle = "Instructor Pay", selected = true),
        ),
        chosenGuideIds = setOf("Welcome", "Parking And Kit", "Bring A Friend"),
        requiredDetails = listOf("Table", "Guests", "Plus One"),
        onDone = {},
    )
}
