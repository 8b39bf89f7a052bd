/*
 * Wraps another alert comparator and settles only its ties by comparing alert ids, so alerts it
 * rates equal still get a fixed order.
 */
package com.ralrazo.ui.screens

import com.ralrazo.models.EventAlert
import java.util.Comparator
import kotlin.comparisons.compareValues

class AddAlarmThenBy<T>(
    private val previous: Comparator<EventAlert>,
) : Comparator<EventAlert> {
    override fun compare(
        a: EventAlert,
        b: EventAlert,
    ): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            compareValues(a.id, b.id)
        }
    }
}
