/*
 * Orders event alerts by time in minutes, earliest first.
 */
package com.ralrazo

import com.ralrazo.models.EventAlert

import kotlin.comparisons.compareValues

private class AddEventTimeComparator : Comparator<EventAlert> {
    override fun compare(a: EventAlert, b: EventAlert): Int {
        // A null time counts as 0, so untimed alerts sort with the earliest.
        val aBase = a.time?.toMinutes() ?: 0
        val bBase = b.time?.toMinutes() ?: 0
        return compareValues(aBase, bBase)
    }
}
