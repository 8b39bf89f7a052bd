/*
 * Holds one ExternalDeletes and forwards each delete-elsewhere call to it.
 */
package com.ralrazo

import com.ralrazo.calendarsync.ExternalDeletes
import com.ralrazo.data.EventCopy
import kotlinx.datetime.LocalDate

/** Reference to [ExternalDeletes.deleteElsewhere]. */
internal class DeleteElsewhereRef(private val deletes: ExternalDeletes) {
    /**
     * All three arguments pass through as given, including a null destinationDay.
     */
    operator fun invoke(sourceUid: String, keepers: List<EventCopy>, destinationDay: LocalDate?) =
        deletes.deleteElsewhere(sourceUid, keepers, destinationDay)
}
