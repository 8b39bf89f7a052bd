/*
 * Orders alerts by time in minutes; an alert with no time counts as 0 and ties with any
 * zero-minute time.
 */
package com.ralrazo.ui.screens.base_event

import com.ralrazo.models.EventAlert

internal class EventAlertTimeComparator : Comparator<EventAlert> {
    override fun compare(a: EventAlert, b: EventAlert): Int = compareValues(a.time?.toMinutes() ?: 0, b.time?.toMinutes() ?: 0)
}
