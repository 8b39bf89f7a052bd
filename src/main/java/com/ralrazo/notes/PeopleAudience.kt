package com.ralrazo.notes

import com.ralrazo.models.EventSeries

/** Who among the people an event is shared with may change its notes. */
object PeopleAudience {
    /**
     * Whether [self] may edit a note of [series] written by [author]: the series' owner, and
     * anyone the series lets edit it, may edit every note; others only the notes they wrote. A
     * note with no known author is open to all.
     */
    fun mayEdit(series: EventSeries, self: String, author: String?): Boolean =
        author == null || author == self || series.ownerId == self || self in series.editableBy
}
