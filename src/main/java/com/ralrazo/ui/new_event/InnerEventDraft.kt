package com.ralrazo.ui.new_event

/** A draft for an inner event, with its optional timing anchor and offset in
 *  minutes. */
data class InnerEventDraft(
    val draft: EventDraft,
    val timingAnchor: String?,
    val timingOffsetMinutes: Int?,
)
