package com.ralrazo.ui.screens.base_event.notes

import com.ralrazo.models.EventTag

/** Tag notes grouped under their tag. */
data class TagNoteGroup(val tag: EventTag, val notes: List<TagNote>)
