/*
 * Renders a design-time preview of the alerts detail card, using two sample alerts, a fixed event
 * start and duration, and callbacks that do nothing.
 */
package com.ralrazo.ui.screens.base_event.alerts

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.models.AlertAction
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventAlertType
import com.ralrazo.models.LaunchApp
import com.ralrazo.models.NotificationTriggerType
import kotlinx.datetime.LocalTime

@Preview(showBackground = true, name = "AlertsDetailCard")
@Composable
private fun AlertsDetailCardPreview() {
    // The two samples cover both alert kinds: an alarm at a set time on the event's own day (zero
    // day offset) and a notification ten minutes before the event that opens another app.
    val alerts = listOf(
        EventAlert(
            "1", "Wake Up",
            type = EventAlertType.ALARM,
            time = TimeWithDays(time = LocalTime(8, 45), daysOffset = 0),
        ),
        EventAlert(
            "2", "Heads Up",
            type = EventAlertType.NOTIFICATION,
            triggerType = NotificationTriggerType.BEFORE_EVENT,
            timeOffsetMinutes = Duration(minutes = 10),
            action = AlertAction.OpenApp(LaunchApp(packageName = "us.zoom.videomeetings", label = "Zoom")),
        ),
    )
    // Because the lambdas are empty, adding, clicking or toggling an alert in the preview has no
    // effect.
    AlertsDetailCard(
        alerts = alerts,
        eventStart = LocalTime(9, 0),
        eventDuration = Duration(hours = 1),
        onAdd = {}, onAlertClick = {}, onToggle = { _, _ -> },
    )
}
