package com.ralrazo.drafts

import kotlinx.serialization.Serializable

/**
 * People and visibility state: who can see it, whose calendars it is on,
 * who may edit it and who it is resent to.
 *
 * Every field except [canSee] defaults to empty when missing from
 * serialized data.
 */
@Serializable
data class PeopleSnapshot(
    val canSee: Set<String>,
    val onCalendarOf: Set<String> = emptySet(),
    val editableBy: Set<String> = emptySet(),
    val resendTo: Set<String> = emptySet()
)
