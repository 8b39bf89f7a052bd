/*
 * Orders event alerts by their time in minutes, ascending, with an alert whose time is null
 * counted as zero minutes.
 */
package com.ralrazo.ui.screens

import com.ralrazo.models.EventAlert
import java.util.Comparator
import kotlin.comparisons.compareValues

class AddAlarmCompareBy<T> : Comparator<EventAlert> {
    override fun compare(
        a: EventAlert,
        b: EventAlert,
    ): Int {
        val aValue = a.time?.toMinutes() ?: 0
        val bValue = b.time?.toMinutes() ?: 0
        return compareValues(aValue, bValue)
    }
}
