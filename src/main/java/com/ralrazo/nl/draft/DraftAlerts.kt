package com.ralrazo.nl.draft

import com.ralrazo.datatypes.TreeSet
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventAlertType

import kotlinx.datetime.LocalTime

/**
 * What the alerts came to: the alerts plus the fields derived from them.
 *
 * [time] is the time a reminder's alert rings at. [reminderType] is meaningless for everything
 * else and left at the default.
 *
 * [seeded] marks alerts that were put on the thing rather than asked for.
 */
data class DraftAlerts(
    val alerts: TreeSet<EventAlert>,
    val time: LocalTime?,
    val reminderType: EventAlertType = EventAlertType.ALARM,
    val seeded: Boolean = false,
)
