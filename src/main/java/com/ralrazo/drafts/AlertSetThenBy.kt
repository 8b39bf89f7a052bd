package com.ralrazo.drafts

import com.ralrazo.models.EventAlert

/** Tie-break by alert id when the previous comparator finds two alerts equal. */
class AlertSetThenBy<T>(private val previousComparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previousComparator.compare(a, b)
        // The id is compared and cast only on ties, so alerts with equal times keep a fixed order.
        return if (previousCompare != 0) previousCompare
        else compareValues((a as EventAlert).id, (b as EventAlert).id)
    }
}
