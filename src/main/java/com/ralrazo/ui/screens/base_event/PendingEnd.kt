package com.ralrazo.ui.screens.base_event

import com.ralrazo.dsl.EndQuestion
import com.ralrazo.models.EventSeries

/**
 * Pending confirmation for an edit that changes how a series ends. It holds the series
 * as it was [before] the edit, as it would be [after] it, and the [question] to ask.
 */
data class PendingEnd(
    val message: String,
    val before: EventSeries,
    val after: EventSeries,
    val question: EndQuestion,
)
