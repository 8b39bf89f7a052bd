package com.ralrazo.ui.screens.base_event.alerts

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import com.ralrazo.CalendarColors
import com.ralrazo.LightSandColors
import com.ralrazo.LocalCalendarColors
import com.ralrazo.alertaction.AlertDevice
import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventTag
import com.ralrazo.models.NotificationTriggerType
import com.ralrazo.ui.screens.base_event.totalOffsetMinutes
import kotlinx.datetime.LocalTime
import org.jetbrains.compose.ui.tooling.preview.Preview

/** Resolves the clock instant an interval alert fires — start ± offset and
 *  end ± offset (minutes); the start when there is no trigger type. */
private fun fireMinutes(alert: EventAlert, start: LocalTime, duration: Duration): Int {
    // A missing offset counts as zero, so the alert fires exactly at the start or end.
    val offset = alert.timeOffsetMinutes?.totalOffsetMinutes() ?: 0
    val startMin = start.hour * 60 + start.minute
    // No wrap to a single day: a start of 00:10 with a 15-minute BEFORE_EVENT offset gives -5, and
    // a late end plus an offset can exceed 1440.
    val endMin = startMin + duration.totalOffsetMinutes()
    return when (alert.triggerType) {
        NotificationTriggerType.BEFORE_EVENT -> startMin - offset
        // Example: start 10:00 (600) with a 15-minute offset gives 615, or 10:15.
        NotificationTriggerType.DURING_EVENT_AFTER_EVENT_STARTS -> startMin + offset
        NotificationTriggerType.DURING_EVENT_BEFORE_EVENT_ENDS -> endMin - offset
        NotificationTriggerType.AFTER_EVENT -> endMin + offset
        null -> startMin
    }
}

/** Day qualifier — "Day Before", "2 Days After" — or null for a zero offset. */
private fun dayWords(daysOffset: Int): String? = when {
    daysOffset == 0 -> null
    daysOffset == -1 -> "Day Before"
    daysOffset == 1 -> "Day After"
    daysOffset < 0 -> "${-daysOffset} Days Before"
    else -> "$daysOffset Days After"
}

/**
 * Short "Before/After …" qualifier for an alert — the day offset for an
 * alert with a fixed time, the relative phrase otherwise. Blank when the
 * alert has neither a time nor a trigger type.
 */
fun alertQualifier(alert: EventAlert): String = when {
    // A fixed time wins over any trigger type, so a trigger set alongside a time is ignored here.
    alert.time != null -> when (alert.time.daysOffset) {
        -1 -> "Day Before"
        // A zero day offset reads "Fixed Time" here, while dayWords returns null for it.
        0 -> "Fixed Time"
        1 -> "Day After"
        else -> if (alert.time.daysOffset < 0) "${-alert.time.daysOffset} Days Before" else "${alert.time.daysOffset} Days After"
    }
    else -> {
        // With no offset the phrase is empty, and the final trim drops the leading space, leaving
        // e.g. "Before".
        val phrase = alert.timeOffsetMinutes?.let { offsetPhrase(it) } ?: ""
        when (alert.triggerType) {
            NotificationTriggerType.BEFORE_EVENT -> "$phrase Before"
            NotificationTriggerType.AFTER_EVENT -> "$phrase After End"
            NotificationTriggerType.DURING_EVENT_AFTER_EVENT_STARTS -> "$phrase After Start"
            NotificationTriggerType.DURING_EVENT_BEFORE_EVENT_ENDS -> "$phrase Before End"
            null -> ""
        }.trim()
    }
}

/** At most the two largest non-zero units, e.g. "1 Hour 30 Minutes". */
private fun offsetPhrase(duration: Duration): String {
    val parts = mutableListOf<String>()
    if (duration.days > 0) parts += "${duration.days} Day${if (duration.days == 1) "" else "s"}"
    if (duration.hours > 0) parts += "${duration.hours} Hour${if (duration.hours == 1) "" else "s"}"
    if (duration.minutes > 0) parts += "${duration.minutes} Minute${if (duration.minutes == 1) "" else "s"}"
    // Units are added largest first, so take(2) keeps the two largest, e.g. 1 day 2 hours 5
    // minutes gives "1 Day 2 Hours"; all-zero or negative units give "0 Minutes".
    return parts.take(2).ifEmpty { listOf("0 Minutes") }.joinToString(" ")
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun AlertsDetailCard_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        AlertsDetailCard(
            alerts = listOf(
                EventAlert(id = "a1", triggerType = NotificationTriggerType.BEFORE_EVENT, time = null, timeOffsetMinutes = Duration(minutes = 15), enabled = true),
                EventAlert(id = "a2", triggerType = null, time = TimeWithDays(LocalTime(8, 0), daysOffset = -1), timeOffsetMinutes = null, enabled = true),
            ),
            eventStart = LocalTime(10, 0),
            eventDuration = Duration(minutes = 30),
            onAdd = {},
            onAlertClick = {},
            onToggle = { _, _ -> },
            eventName = "Team sync",
        )
    }
}

private fun noOpNameFlag(id: String, on: Boolean) {}
private fun noOpAlert(a: EventAlert) {}
private fun noOpTag(t: EventTag) {}

private fun toggleAlert(onToggle: (EventAlert, Boolean) -> Unit, a: EventAlert, on: Boolean) = onToggle(a, on)
private fun toggleDefaultAlert(onToggleDefault: (String, Boolean) -> Unit, a: EventAlert, on: Boolean) = onToggleDefault(a.id, on)

@Composable
private fun alertDivider(alerts: List<EventAlert>, colors: CalendarColors, i: Int) {
    // No divider before the first row when there are no alerts.
    if (i > 0 || alerts.isNotEmpty()) HorizontalDivider(color = colors.divider)
}

@Composable
private fun defaultAlertRow(
    onToggleDefault: (String, Boolean) -> Unit,
    eventStart: LocalTime,
    eventDuration: Duration,
    eventName: String,
    onDefaultClick: (EventAlert) -> Unit,
    devices: State<List<AlertDevice>>,
    a: EventAlert,
    st: DefaultAlertStanding,
) {
    // Keyed on the callback and alert so the switch lambda is rebuilt only when either changes.
    val toggleDef = remember(onToggleDefault, a) { { on: Boolean -> toggleDefaultAlert(onToggleDefault, a, on) } }
    SwitchedAlertLine(
        alert = a,
        devices = devices.value,
        eventStart = eventStart,
        eventDuration = eventDuration,
        eventName = eventName,
        on = st.on,
        offNote = st.offNote,
        onClick = remember(st, onDefaultClick, a) { { if (st.lockedBy == null) onDefaultClick(a) } },
        locked = st.lockedBy != null,
        onSwitch = toggleDef,
    )
}

@Composable
private fun switchedAlertLineSwitch(
    on: Boolean,
    onSwitch: (Boolean) -> Unit,
    locked: Boolean,
) { CapsuleSwitch(checked = on, onCheckedChange = onSwitch, enabled = !locked) }

private fun knobTopValue(knobTop: State<Dp>): Float = knobTop.value.value
