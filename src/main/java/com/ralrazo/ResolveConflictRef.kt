/*
 * Binds one CalendarState so a conflict can be settled as ref(conflict, choice), with both
 * arguments passed through unchanged.
 */
package com.ralrazo

import com.ralrazo.data.ConflictChoice
import com.ralrazo.data.CopyConflict

/** Reference to [CalendarState.resolveConflict]. */
internal class ResolveConflictRef(private val state: CalendarState) {
    operator fun invoke(conflict: CopyConflict, choice: ConflictChoice) =
        state.resolveConflict(conflict, choice)
}
