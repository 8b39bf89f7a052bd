package com.ralrazo.data

import com.ralrazo.ics.SourceFields

/** A held copy of an event whose source version ([theirs]) differs, awaiting the user. */
data class CopyConflict(
    val eventId: String,
    val copy: EventCopy,
    val theirs: SourceFields,
)
