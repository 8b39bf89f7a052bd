package com.ralrazo.sharing.eventlink

/**
 * The presentation model for a shared event's guest list.
 */
data class GuestList(
    val title: String,
    val whenLine: String,
    val details: List<String>,
    val showReply: Boolean,
    val showNotes: Boolean,
    val rows: List<GuestRow>,
    val walkInLines: Int,
    val summary: GuestListSummary,
)
