/*
 * Orders event instances by occurrence date, newest first, by passing b before a to compareValues.
 */
package com.ralrazo

import com.ralrazo.models.EventInstance

import kotlin.comparisons.compareValues

private class PastFeedDateComparator : Comparator<EventInstance> {
    override fun compare(a: EventInstance, b: EventInstance): Int =
        compareValues(b.occurrenceDate, a.occurrenceDate)
}
