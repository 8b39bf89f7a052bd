/*
 * Extends another alert ordering by breaking its ties on alert id.
 */
package com.ralrazo

import com.ralrazo.models.EventAlert

import kotlin.comparisons.compareValues

private class AddEventIdComparator(
    private val previousComparator: Comparator<EventAlert>
) : Comparator<EventAlert> {
    override fun compare(a: EventAlert, b: EventAlert): Int {
        val comparison = previousComparator.compare(a, b)
        return if (comparison != 0) {
            comparison
        } else {
            // Reached only when the wrapped comparator returns 0, so ids decide just among
            // otherwise equal alerts.
            compareValues(a.id, b.id)
        }
    }
}
