package com.ralrazo.ui.screens.inner_event

import com.ralrazo.ui.new_event.EventDraft

/** Save payload: the event draft with its optional timing anchor and offset in minutes. */
private data class InnerEventSaveData(
    val draft: EventDraft,
    val timingAnchor: String?,
    val timingOffsetMinutes: Int?,
)
