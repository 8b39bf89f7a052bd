/*
 * Turns an alert into a few words for the caveats written when an alert is dropped or changed. A
 * clock-time alert is described by its time and day offset, any other by its trigger and offset.
 */
@file:JvmName("DraftAlertsKt")

package com.ralrazo.nl.draft

import com.ralrazo.models.NotificationTriggerType
import com.ralrazo.ui.new_event.formatClock

/**
 * The alert as a short description, for the caveats that explain what was left out.
 */
fun describe(alert: AlertJson): String {
    // A clock time wins, so an alert with both a time and a trigger is described by its time
    // alone.
    alert.at?.let { return "at ${formatClock(it)}${dayWords(alert.daysOffset)}" }
    val amount = minutesText(alert.offsetMinutes)
    return when (alert.trigger) {
        null -> "with no time"
        NotificationTriggerType.BEFORE_EVENT ->
            if (alert.offsetMinutes == 0) "when it starts" else "$amount before"
        NotificationTriggerType.DURING_EVENT_AFTER_EVENT_STARTS -> "$amount in"
        NotificationTriggerType.DURING_EVENT_BEFORE_EVENT_ENDS -> "$amount before it ends"
        NotificationTriggerType.AFTER_EVENT ->
            if (alert.offsetMinutes == 0) "when it ends" else "$amount after it ends"
    }
}

/**
 * For example, -1 gives " the day before", -3 gives " 3 days before", 2 gives " 2 days after", and
 * 0 adds nothing.
 */
private fun dayWords(daysOffset: Int): String = when {
    daysOffset == 0 -> ""
    daysOffset == -1 -> " the day before"
    daysOffset < 0 -> " ${-daysOffset} days before"
    daysOffset == 1 -> " the day after"
    else -> " $daysOffset days after"
}
