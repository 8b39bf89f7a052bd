package com.ralrazo.data

import com.ralrazo.models.EventSeries

/**
 * The series a rule's `Tag(…)` and `Event(…)` selectors are resolved against.
 */
interface SelectorSeriesSource {
    /** Every series visible here. */
    fun allSeries(): List<EventSeries>
}
