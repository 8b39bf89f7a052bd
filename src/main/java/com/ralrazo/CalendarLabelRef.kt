/*
 * Wraps one ExternalDeletes so callers can get a copy's calendar label with a plain call,
 * ref(copy).
 */
package com.ralrazo

import com.ralrazo.calendarsync.ExternalDeletes
import com.ralrazo.data.EventCopy

/** Reference to [ExternalDeletes.calendarLabel]. */
internal class CalendarLabelRef(private val deletes: ExternalDeletes) {
    operator fun invoke(copy: EventCopy) = deletes.calendarLabel(copy)
}
