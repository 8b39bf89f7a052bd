/*
 * Orders event instances by occurrence date ascending, the opposite of PastFeedDateComparator.
 */
package com.ralrazo

import com.ralrazo.models.EventInstance

import kotlin.comparisons.compareValues

private class UpcomingFeedDateComparator : Comparator<EventInstance> {
    override fun compare(a: EventInstance, b: EventInstance): Int =
        compareValues(a.occurrenceDate, b.occurrenceDate)
}
