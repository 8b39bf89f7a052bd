/*
 * Renders the invite person sheet for one sample draft that carries a personal note and two plus
 * ones.
 */
package com.ralrazo.ui.screens.base_event.share

import androidx.compose.runtime.Composable
import com.ralrazo.sharing.eventlink.InviteDetail
import com.ralrazo.sharing.eventlink.InviteDraft

@Composable
private fun InvitePersonSheetPreview() {
    // The draft has values only for Table and Guests, so the Plus One detail below has none.
    val draft = InviteDraft(
        id = "p1", name = "Priya Shah",
        values = mapOf("Table" to "4", "Guests" to "2"),
        personalNote = "I have saved you both a spot by the bandstand.",
        plusOnes = 2,
    )
    val details = listOf(
        InviteDetail(name = "Table", onTicket = true),
        InviteDetail(name = "Guests", onTicket = true),
        InviteDetail(name = "Plus One"),
    )
    InvitePersonSheet(
        draft = draft, details = details, colour = personColour(0),
        onContinue = {},
    )
}
