package com.ralrazo.background

/**
 * A time a sync may start: [dayOffset] days after the day being shown, at [minuteOfDay] minutes
 * past its midnight.
 */
data class SyncSlot(val dayOffset: Int, val minuteOfDay: Int)
