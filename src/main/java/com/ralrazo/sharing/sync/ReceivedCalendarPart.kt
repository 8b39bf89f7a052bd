package com.ralrazo.sharing.sync

import kotlinx.serialization.Serializable

/**
 * The part of a received event this device asks its phone to act on: whether it goes on the
 * calendar, and, while it is off, the ids of the copies to take away.
 */
@Serializable
data class ReceivedCalendarPart(
    val onCalendar: Boolean,
    val copyEventIds: List<String> = emptyList(),
)
