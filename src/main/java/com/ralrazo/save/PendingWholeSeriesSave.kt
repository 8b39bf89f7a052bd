package com.ralrazo.save

import com.ralrazo.models.DeltaField
import com.ralrazo.models.OwnValueCount

/**
 * A whole-series save held back until it is decided which fields keep
 * their own per-day values. [save] performs the write, given the fields
 * whose own values are kept.
 */
class PendingWholeSeriesSave internal constructor(
    val eventName: String,
    val counts: List<OwnValueCount>,
    val dayValues: Map<DeltaField, List<OwnDayValue>>,
    internal val save: (keepOwnValueFields: Set<DeltaField>) -> Unit,
) {
    /**
     * The field of each count, with duplicates collapsed. This is rebuilt from counts on every
     * read.
     */
    internal val countedFields: Set<DeltaField>
        get() = counts.map { it.field }.toSet()
}
