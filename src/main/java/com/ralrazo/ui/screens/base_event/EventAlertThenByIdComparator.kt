/*
 * Orders alerts by a wrapped comparator and compares ids only when it returns 0, so ties get a
 * fixed order.
 */
package com.ralrazo.ui.screens.base_event

import com.ralrazo.models.EventAlert

internal class EventAlertThenByIdComparator(private val previous: Comparator<EventAlert>) : Comparator<EventAlert> {
    override fun compare(a: EventAlert, b: EventAlert): Int {
        val first = previous.compare(a, b)
        if (first != 0) return first
        return compareValues(a.id, b.id)
    }
}
