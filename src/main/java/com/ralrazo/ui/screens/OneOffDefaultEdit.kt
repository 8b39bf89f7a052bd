package com.ralrazo.ui.screens

import com.ralrazo.data_classes.Duration
import com.ralrazo.datatypes.TreeSet
import com.ralrazo.models.EventAlert
import kotlinx.datetime.LocalTime

/** Orders alerts by time in minutes (no time counts as 0), then by id. */
private val alertOrder: Comparator<EventAlert> =
    compareBy<EventAlert> { it.time?.toMinutes() ?: 0 }.thenBy { it.id }

/**
 * Builds the editor state for a one-off edit of this default alert.
 */
fun EventAlert.oneOffEditState(
    eventName: String,
    existingAlarms: TreeSet<EventAlert>,
    eventDuration: Duration,
    eventStartTime: LocalTime?,
): AddAlertUiState =
    toUiState(eventName, existingAlarms, eventDuration, eventStartTime)
        .copy(editingAlertId = null, editingDefault = this, oneOffEdit = true)

/**
 * Folds the draft into [alerts]: when it still matches the default,
 * the alerts and disabled defaults come back as they were; otherwise
 * the edit is applied and the default is added to the disabled ones.
 */
fun AddAlertUiState.applyOneOffEdit(
    alerts: Iterable<EventAlert>,
    disabledDefaults: Set<String>,
): OneOffEditResult {
    // Only states built by oneOffEditState carry a default; any other state throws.
    val default = editingDefault ?: throw IllegalArgumentException("not editing a default")
    val existing = TreeSet(alertOrder).apply { alerts.forEach { add(it) } }
    if (isUnchangedFrom(default)) {
        return OneOffEditResult(alerts = existing, disabledDefaults = disabledDefaults)
    }
    // Any change disables the default by its id.
    return OneOffEditResult(
        alerts = applyToAlerts(this, alerts),
        disabledDefaults = disabledDefaults + default.id,
    )
}

private fun AddAlertUiState.isUnchangedFrom(default: EventAlert): Boolean {
    // Rebuilt with the same event context, so any difference comes from the user's edits.
    val fresh = default.oneOffEditState(eventName, existingAlarms, eventDuration, eventStartTime)
    return toEventNotification().content() == fresh.toEventNotification().content()
}

/**
 * Leaves out id, so a one-off copy can match its default; offsets compare by total minutes.
 */
private fun EventAlert.content(): List<Any?> = listOf(
    title, type, time, triggerType,
    timeOffsetMinutes?.toTotalMinutes(),
    action, displayStyle, rings, enabled,
)
