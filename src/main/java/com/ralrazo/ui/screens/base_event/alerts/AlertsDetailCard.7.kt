package com.ralrazo.ui.screens.base_event.alerts

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.applaunch.LocalAppCatalog
import com.ralrazo.data_classes.Duration
import com.ralrazo.models.AlertAction
import com.ralrazo.models.EventAlert
import com.ralrazo.models.NotificationTriggerType
import kotlinx.datetime.LocalTime

@Composable
private fun ActionChip(action: AlertAction) {
    val colors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    // Only OpenApp actions get a bitmap, and only when a catalog is provided. Otherwise the chip
    // shows no image.
    val icon = (action as? AlertAction.OpenApp)?.app
        ?.let { LocalAppCatalog.current?.iconFor(it.packageName) }
    // Because this when is an expression without else, a new AlertAction subtype will not compile
    // until it is given a label here.
    val label = when (action) {
        is AlertAction.OpenApp -> action.app.label
        is AlertAction.Call -> "Call ${action.displayName}"
        is AlertAction.OpenLink -> action.verbLabel
    }
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(colors.surface2)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        icon?.let {
            // The text label that follows carries the meaning, so the icons are marked decorative.
            Image(
                bitmap = it,
                contentDescription = null,
                modifier = Modifier
                    .size(16.dp)
                    .clip(RoundedCornerShape(5.dp)),
            )
        }
        if (action is AlertAction.Call) {
            Icon(
                imageVector = Icons.Outlined.Call,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = colors.muted,
            )
        }
        if (action is AlertAction.OpenLink && action.isMeeting) {
            Icon(
                imageVector = Icons.Outlined.Videocam,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = colors.muted,
            )
        }
        // The label stays on one line with an ellipsis so long names keep the chip one row tall.
        Text(
            text = label,
            color = colors.muted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = font,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

/** Resolved clock time an alert fires at — the stored time when it has one, otherwise derived
 * from the event start and the alert's offset, wrapped into a 00:00–23:59 value. */
fun resolvedAlertTime(
    alert: EventAlert,
    start: LocalTime,
    duration: Duration,
): LocalTime {
    // A stored time takes precedence, and the offset, start and duration are then ignored.
    alert.time?.let { return it.time }
    // Kotlin's mod always returns a value in 0..1439 for this positive divisor, so fire times on
    // other days wrap into one clock day. For example, -30 becomes 1410 (23:30), and 1470 becomes
    // 30 (00:30).
    val minutes = fireMinutes(alert, start, duration).mod(24 * 60)
    // The wrap keeps the hour within 0..23, so this constructor always gets a valid time.
    return LocalTime(minutes / 60, minutes % 60)
}

/** The day words for the day a relative alert rings on, or null for alerts with a stored time,
 * alerts without an offset, and alerts firing exactly at the event start. */
fun alertRingDay(
    alert: EventAlert,
    start: LocalTime,
    duration: Duration,
): String? {
    // Stored-time alerts are not tied to the event's day, so there is no relative day to name.
    if (alert.time != null) return null
    val offsetMinutes = alert.timeOffsetMinutes ?: return null
    // A zero offset counted from the event start fires at the start itself.
    val onEventStart = alert.triggerType == NotificationTriggerType.BEFORE_EVENT ||
        alert.triggerType == NotificationTriggerType.DURING_EVENT_AFTER_EVENT_STARTS
    if (onEventStart && offsetMinutes.hours == 0 && offsetMinutes.minutes == 0) return null
    // floorDiv: an alert can roll back to a fire time on an earlier day (negative minutes).
    return dayWords(fireMinutes(alert, start, duration).floorDiv(24 * 60))
}
