package com.ralrazo.data

/**
 * One change to a waiting event: the event, its title and calendar, and the [differences] in its fields.
 */
data class WaitingChange(
    val eventId: String,
    val title: String,
    val calendar: String,
    val differences: List<FieldDifference>,
)
