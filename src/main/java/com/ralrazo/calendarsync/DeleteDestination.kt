package com.ralrazo.calendarsync

import com.ralrazo.data.EventCopy

/**
 * One export whose deletion would run against an external calendar.
 */
data class DeleteDestination(
    val copy: EventCopy,
    val provider: String,
    val calendar: String,
    val state: State,
) {
    /** The row's title: who holds the copy. */
    val title: String get() = provider

    /** The row's detail: which calendar. */
    val detail: String get() = calendar

    /**
     * Whether the deletion can run now, or what blocks it.
     */
    enum class State { Ready, NeedsPermission, ReadOnly }
}
