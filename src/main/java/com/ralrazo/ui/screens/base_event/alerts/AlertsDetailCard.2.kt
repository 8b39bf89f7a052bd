package com.ralrazo.ui.screens.base_event.alerts

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ralrazo.LocalCalendarColors
import com.ralrazo.alertaction.AlertDevice
import com.ralrazo.data_classes.Duration
import com.ralrazo.models.EventAlert
import kotlinx.datetime.LocalTime

@Composable
private fun SwitchedAlertLine(
    alert: EventAlert,
    devices: List<AlertDevice>,
    eventStart: LocalTime,
    eventDuration: Duration,
    eventName: String,
    on: Boolean,
    offNote: String,
    onClick: () -> Unit,
    locked: Boolean = false,
    modifier: Modifier = Modifier,
    onSwitch: (Boolean) -> Unit
) {
    val colors = LocalCalendarColors.current
    val time = resolvedAlertTime(alert, eventStart, eventDuration)
    // Only the minute is zero-padded, so 9:05 renders as "9:05" and 21:30 as "21:30". The row gets
    // !on, so it shows as off while the switch is unchecked.
    AlertRow(
        alert,
        devices,
        "${time.hour}:${time.minute.toString().padStart(2, '0')}",
        alertQualifier(alert),
        onClick,
        alertRingDay(alert, eventStart, eventDuration),
        !on,
        offNote,
        renderedAlertText(alert, eventName, eventStart, eventDuration),
        locked,
        modifier
    ) {
        // When locked, the switch still shows the current state but cannot be toggled.
        Switch(
            checked = on,
            enabled = !locked,
            onCheckedChange = {
                onSwitch(it)
            }
        )
    }
}
