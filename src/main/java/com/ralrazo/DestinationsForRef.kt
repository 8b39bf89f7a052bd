/*
 * Wraps one ExternalDeletes so its destination lookup can be called as ref(key).
 */
package com.ralrazo

import com.ralrazo.calendarsync.DeleteDestination
import com.ralrazo.calendarsync.ExternalDeletes

/** Reference to [ExternalDeletes.destinationsFor]. */
internal class DestinationsForRef(private val deletes: ExternalDeletes) {
    /**
     * Hands back the list that destinationsFor returns, without copying it.
     */
    operator fun invoke(key: String): List<DeleteDestination> = deletes.destinationsFor(key)
}
