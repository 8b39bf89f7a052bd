/*
 * Converts an EventAlert to and from a form made only of strings, numbers and lists, so it can be
 * serialized. In that form enums travel by name, the time of day is text with its day offset kept
 * apart, durations are whole minutes, and the action is a kind tag plus values read by position.
 * The `of` function flattens an alert and `toEventAlert` rebuilds it. The value positions written
 * in `of` must match what `action()` reads. If any part fails to parse, no alert is rebuilt at
 * all.
 */
package com.ralrazo.sharing.sync.models

import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.models.AlertAction
import com.ralrazo.models.AlertDevices
import com.ralrazo.models.AlertDisplayStyle
import com.ralrazo.models.AlertEnforcementMode
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventAlertType
import com.ralrazo.models.LaunchApp
import com.ralrazo.models.LinkKind
import com.ralrazo.models.NotificationTriggerType
import kotlinx.datetime.LocalTime
import kotlinx.serialization.Serializable

/**
 * An [EventAlert] as a shared record carries it: enums by name, the clock time as text, the
 * offset in minutes, the per-device rings as [AlertDevices] text, and the action as a kind and
 * its values.
 */
@Serializable
data class SharedAlert(
    val id: String,
    val title: String = "",
    val type: String = EventAlertType.NOTIFICATION.name,
    val time: String? = null,
    val daysOffset: Int = 0,
    val triggerType: String? = null,
    val offsetMinutes: Int? = null,
    val actionKind: String? = null,
    val actionValues: List<String> = emptyList(),
    val displayStyle: String = AlertDisplayStyle.STANDARD.name,
    val rings: String = "",
    val enabled: Boolean = true,
    val enforcement: String = AlertEnforcementMode.ONCE.name,
    val reminderIntervalMs: Long = 0,
) {
    /** The alert this stands for, or null when a name or time in it is not understood here. */
    fun toEventAlert(): EventAlert? = runCatching {
        // Because runCatching wraps the whole construction, an exception from any call here gives
        // null. That includes an unknown enum name, unparsable time text or a short action list.
        EventAlert(
            id = id,
            title = title,
            type = EventAlertType.valueOf(type),
            time = time?.let { TimeWithDays(LocalTime.parse(it), daysOffset) },
            triggerType = triggerType?.let { NotificationTriggerType.valueOf(it) },
            timeOffsetMinutes = offsetMinutes?.let { Duration.fromMinutes(it) },
            action = action(),
            displayStyle = AlertDisplayStyle.valueOf(displayStyle),
            rings = AlertDevices.decode(rings),
            enabled = enabled,
            enforcement = AlertEnforcementMode.valueOf(enforcement),
            reminderIntervalMs = reminderIntervalMs,
        )
    }.getOrNull()

    /**
     * Reads values by the positions `of` writes them in. A missing trailing value becomes "". A
     * missing first value, or a missing link kind, throws, which makes toEventAlert return null.
     * For example, "link" with [url, "OTHER"] gives an OpenLink with an empty title.
     */
    private fun action(): AlertAction? = when (actionKind) {
        "call" -> AlertAction.Call(actionValues[0], actionValues.getOrElse(1) { "" })
        "link" -> AlertAction.OpenLink(actionValues[0], LinkKind.valueOf(actionValues[1]), actionValues.getOrElse(2) { "" })
        "app" -> AlertAction.OpenApp(LaunchApp(actionValues[0], actionValues.getOrElse(1) { "" }))
        else -> null
    }

    companion object {
        fun of(alert: EventAlert): SharedAlert {
            // Kept in a local so the `is` branches below can smart-cast it and read its
            // properties.
            val action = alert.action
            // A null time stores daysOffset as 0, and toEventAlert then ignores that offset.
            return SharedAlert(
                id = alert.id,
                title = alert.title,
                type = alert.type.name,
                time = alert.time?.time?.toString(),
                daysOffset = alert.time?.daysOffset ?: 0,
                triggerType = alert.triggerType?.name,
                offsetMinutes = alert.timeOffsetMinutes?.toTotalMinutes(),
                actionKind = when (action) {
                    is AlertAction.Call -> "call"
                    is AlertAction.OpenLink -> "link"
                    is AlertAction.OpenApp -> "app"
                    // Naming null instead of using else keeps this when exhaustive over
                    // AlertAction, so a new action type stops the build here and below.
                    null -> null
                },
                actionValues = when (action) {
                    is AlertAction.Call -> listOf(action.number, action.name)
                    is AlertAction.OpenLink -> listOf(action.url, action.kind.name, action.title)
                    is AlertAction.OpenApp -> listOf(action.app.packageName, action.app.label)
                    null -> emptyList()
                },
                displayStyle = alert.displayStyle.name,
                rings = AlertDevices.encode(alert.rings),
                enabled = alert.enabled,
                enforcement = alert.enforcement.name,
                reminderIntervalMs = alert.reminderIntervalMs,
            )
        }
    }
}
