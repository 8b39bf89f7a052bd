package com.ralrazo.ui.calendar

import com.ralrazo.models.EventSeries
import com.example.cal.RuleOutput

/**
 * Where an edit lands: the rule output [at] and the resulting edited series.
 */
data class Landing(
    val at: RuleOutput,
    val edited: EventSeries,
)
