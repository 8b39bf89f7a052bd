package com.ralrazo

import com.ralrazo.models.EventSeries
import com.example.cal.RuleOutput

/**
 * Pairs an [EventSeries] with the [RuleOutput] describing one of its occurrences.
 */
data class OpenOccurrence(val event: EventSeries, val at: RuleOutput)
