/*
 * Renders the notes-to-send sheet with four sample notes, three of them selected, and three detail
 * names.
 */
package com.ralrazo.ui.screens.base_event.share

import androidx.compose.runtime.Composable

@Composable
private fun NotesToSendSheetPreview() {
    // The private Instructor Pay note is the one left out of selected, and Welcome uses Name,
    // which is not in details.
    NotesToSendSheet(
        notes = listOf(
            NoteChoice(
                name = "Welcome",
                usesDetails = listOf("Name", "Table", "Guests"),
            ),
            NoteChoice(name = "Parking And Kit"),
            NoteChoice(
                name = "Bring A Friend",
                usesDetails = listOf("Plus One"),
            ),
            NoteChoice(name = "Instructor Pay", isPrivate = true),
        ),
        selected = setOf("Welcome", "Parking And Kit", "Bring A Friend"),
        details = listOf("Table", "Guests", "Plus One"),
        onContinue = {},
    )
}
