package com.ralrazo.drafts

import com.ralrazo.models.EventAlert

/** [compareBy] over alert times in minutes, an absent time counting as 0. */
class AlertSetCompareBy<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Elements that are not EventAlert throw ClassCastException, and a null time ties with
        // zero minutes.
        val aMin = (a as EventAlert).time?.toMinutes() ?: 0
        val bMin = (b as EventAlert).time?.toMinutes() ?: 0
        return compareValues(aMin, bMin)
    }
}
