package com.ralrazo.calendarsync

import com.ralrazo.data.EventCopy

/**
 * One export whose deletion would run against an external calendar.
 */
internal data class DeleteDestination(
    val copy: EventCopy,
    val title: String,
    val detail: String,
    val state: State,
) {
    /**
     * Whether the deletion can run now, or what blocks it.
     */
    enum class State { Ready, NeedsPermission, ReadOnly }
}
