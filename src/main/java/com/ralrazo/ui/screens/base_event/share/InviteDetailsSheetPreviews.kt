/*
 * Renders the invite details sheet with three sample details, two of them marked as on the ticket.
 */
package com.ralrazo.ui.screens.base_event.share

import androidx.compose.runtime.Composable
import com.ralrazo.sharing.eventlink.InviteDetail

@Composable
private fun InviteDetailsSheetPreview() {
    val details = listOf(
        InviteDetail(name = "Table", onTicket = true),
        InviteDetail(name = "Guests", onTicket = true),
        InviteDetail(name = "Plus One", onTicket = false),
    )
    // No value is given for Plus One, so one detail starts without a sample value.
    val values = mapOf("Table" to "4", "Guests" to "2")
    InviteDetailsSheet(initial = details, sampleValues = values, onContinue = {})
}
