package com.ralrazo.drafts

/**
 * One stored draft: the draft itself is kept whole in [payload], alongside a few fields
 * that describe it.
 */
data class StoredDraft(
    val id: String,
    val kind: String,
    /** The related event's id, or null when there is none. */
    val eventId: String?,
    val title: String,
    /** A short line describing the draft. */
    val summary: String,
    /** The draft's colour, or null when none is set. */
    val colourHex: String?,
    val payload: String,
    val updatedAtEpochMillis: Long,
)
