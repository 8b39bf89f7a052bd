/*
 * Breaks ties left by a wrapped instance ordering by comparing titles.
 */
package com.ralrazo

import com.ralrazo.models.EventInstance

import kotlin.comparisons.compareValues

private class UpcomingFeedTitleComparator(
    private val previousComparator: Comparator<EventInstance>
) : Comparator<EventInstance> {
    override fun compare(a: EventInstance, b: EventInstance): Int {
        val comparison = previousComparator.compare(a, b)
        // Titles compare in String natural order, which is case-sensitive, so "Zoo" sorts before
        // "apple".
        return if (comparison != 0) comparison
        else compareValues(a.title, b.title)
    }
}
