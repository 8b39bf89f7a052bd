package com.ralrazo.save

import com.ralrazo.models.EventSeries
import com.ralrazo.ui.new_event.EventDraft
import com.example.cal.RuleOutput

/** An editor save held back: the draft, the event it edits and where to split it. */
data class PendingEditorSplit(
    val draft: EventDraft,
    val event: EventSeries,
    val splitAt: RuleOutput,
)
