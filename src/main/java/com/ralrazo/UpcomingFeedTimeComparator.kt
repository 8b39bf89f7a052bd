/*
 * Breaks ties left by a wrapped instance ordering by comparing time, ascending.
 */
package com.ralrazo

import com.ralrazo.models.EventInstance

import kotlin.comparisons.compareValues

private class UpcomingFeedTimeComparator(
    private val previousComparator: Comparator<EventInstance>
) : Comparator<EventInstance> {
    override fun compare(a: EventInstance, b: EventInstance): Int {
        val comparison = previousComparator.compare(a, b)
        // Reached only on a tie, so with the date comparator wrapped, same-date instances run
        // earliest time first.
        return if (comparison != 0) comparison
        else compareValues(a.time, b.time)
    }
}
