package com.ralrazo.ui.screens.base_event.share

import androidx.compose.runtime.Composable
import com.ralrazo.sharing.eventlink.InviteDetail

@Composable
private fun InviteDetailsSheetPreview() {
    val details = listOf(
        InviteDetail(label = "Table", required = true),
        InviteDetail(label = "Guests", required = true),
        InviteDetail(label = "Plus One", required = false),
    )
    // Plus One has no entry in values, so the optional detail appears with no value.
    val values = mapOf("Table" to "4", "Guests" to "2")
    InviteDetailsSheet(details = details, values = values, onClose = {})
}
