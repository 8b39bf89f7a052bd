package com.ralrazo.ui.screens.calendar_view.year_view

import com.ralrazo.models.EventInstance
import kotlinx.datetime.LocalDate

class YearSearchState(
    val query: String,
    /** `null` when no search is active; otherwise the matching occurrence keys. */
    val hits: Set<Pair<String, LocalDate>>?,
    /** Number of hits that were located. */
    val located: Int,
) {
    /**
     * Depends on hits, not on query.
     */
    val active: Boolean get() = hits != null
    /**
     * False when no search is active, because a null hits set never matches.
     */
    fun isHit(instance: EventInstance): Boolean =
        hits?.contains(instance.occurrenceKey) == true
}
