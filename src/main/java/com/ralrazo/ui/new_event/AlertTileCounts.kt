package com.ralrazo.ui.new_event

import com.ralrazo.models.EventAlert

/**
 * The ringing alerts an event would use, split into the two alert types shown on the
 * alarm and notification tiles: the event's own alerts as lists, the defaults as counts.
 */
data class AlertTileCounts(
    val alarms: List<EventAlert>,
    val notifications: List<EventAlert>,
    val defaultAlarms: Int,
    val defaultNotifications: Int,
)
