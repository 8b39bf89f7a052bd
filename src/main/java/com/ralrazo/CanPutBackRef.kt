/*
 * Holds one ExternalDeletes and lets callers run its put-back check as ref(conflict, source).
 */
package com.ralrazo

import com.ralrazo.calendarsync.ExternalDeletes
import com.ralrazo.data.CopyConflict
import com.ralrazo.ics.SourceFields

/** Reference to [ExternalDeletes.canPutBack]. */
internal class CanPutBackRef(private val deletes: ExternalDeletes) {
    /**
     * Returns whatever canPutBack returns, unchanged.
     */
    operator fun invoke(conflict: CopyConflict, source: SourceFields) = deletes.canPutBack(conflict, source)
}
