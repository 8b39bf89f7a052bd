package com.ralrazo.ui.screens.base_event.alerts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.bell
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.alertaction.AlertDevice
import com.ralrazo.alertaction.LocalAlertDevices
import com.ralrazo.data_classes.Duration
import com.ralrazo.help.helpTopic
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventDefaultAlerts
import com.ralrazo.models.EventTag
import com.ralrazo.models.ringingAlerts
import com.ralrazo.ui.adaptive.clickable
import kotlinx.datetime.LocalTime
import org.jetbrains.compose.resources.painterResource

/** Minutes in a day. */
private const val MINUTES_IN_DAY = 1440

/**
 * How many alerts ring for the event on [device].
 */
fun alertsCardCount(
    alerts: List<EventAlert>,
    defaults: EventDefaultAlerts,
    disabledDefaults: Set<String>,
    device: String = "phone",
): Int = ringingAlerts(alerts, defaults, disabledDefaults, device).size

/**
 * The Alerts card: a header with the count of ringing alerts and an "+ Add"
 * button, one row per alert of the event, then the default alert groups.
 *
 * [onAlertClick] is called when an alert row is tapped; [onAdd] when "+ Add" is
 * tapped. A null [onToggle] (the default) renders plain rows; a provided one
 * renders each row with a switch whose changes go to [onToggle].
 * The devices shown on the rows come from [LocalAlertDevices]; if loading them
 * fails, no devices are shown.
 */
@Composable
fun AlertsDetailCard(
    alerts: List<EventAlert>,
    eventStart: LocalTime,
    eventDuration: Duration,
    onAdd: () -> Unit,
    onAlertClick: (EventAlert) -> Unit,
    onToggle: ((EventAlert, Boolean) -> Unit)? = null,
    defaults: EventDefaultAlerts = EventDefaultAlerts(),
    disabledDefaults: Set<String> = emptySet(),
    onToggleDefault: (groupKey: String, enabled: Boolean) -> Unit = { _, _ -> },
    onDefaultClick: (EventAlert) -> Unit = {},
    onEditDefaults: () -> Unit = {},
    onEditTag: (EventTag) -> Unit = {},
    eventName: String = "",
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val source = LocalAlertDevices.current
    // Keyed on source, so a new device source reloads the list. Rows render with no devices until
    // loading ends, and a thrown error leaves the list empty rather than failing the card.
    val devices by produceState(initialValue = emptyList<AlertDevice>(), source) {
        value = runCatching { source.devices() }.getOrDefault(emptyList())
    }
    // The device argument is left at its default, so the header count is for "phone" and includes
    // enabled default alerts, not only the event's own.
    val count = alertsCardCount(alerts, defaults, disabledDefaults)
    // The bottom padding comes before clip and border, so it acts as outer spacing. The 14.dp
    // padding after the border insets the content inside the rounded frame.
    Column(
        modifier = Modifier
            .helpTopic("page.alerts")
            .fillMaxWidth()
            .padding(bottom = 9.dp)
            .clip(RoundedCornerShape(13.dp))
            .background(colors.surface)
            .border(1.dp, colors.border, RoundedCornerShape(13.dp))
            .padding(14.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(colors.accentBg),
                contentAlignment = Alignment.Center,
            ) {
                // No content description is given, since the header text beside the icon already
                // names the card.
                Icon(
                    painter = painterResource(Res.drawable.bell),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = colors.accent,
                )
            }
            Text(
                text = "ALERTS · $count",
                modifier = Modifier.weight(1f),
                color = colors.accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
                letterSpacing = 0.8.sp,
            )
            // Clip comes before clickable so the press feedback stays inside the rounded shape.
            // Padding comes after clickable so the whole padded area counts as the tap target.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(9.dp))
                    .background(colors.accentBg)
                    .clickable(onClick = onAdd)
                    .padding(horizontal = 13.dp, vertical = 7.dp),
            ) {
                Text(
                    text = "+ Add",
                    color = colors.accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = bodyFont,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        HorizontalDivider(color = colors.divider)
        // With no event alerts, no rows are drawn, but the header and divider still show and the
        // count can be above zero from the defaults.
        alerts.forEach { alert ->
            val row = Modifier.helpTopic("page.alert-row")
            // Both branches wrap the click in remember keyed on the callback and the alert, so
            // each row keeps the same lambda across recompositions until one of them changes.
            if (onToggle == null) {
                AlertLine(
                    alert,
                    devices,
                    eventStart,
                    eventDuration,
                    eventName,
                    remember(onAlertClick, alert) { { onAlertClick(alert) } },
                    row,
                )
            } else {
                // The switch starts from alert.enabled. The toggle lambda is also remembered per
                // alert, so it always reports against the alert it was built for.
                SwitchedAlertLine(
                    alert,
                    devices,
                    eventStart,
                    eventDuration,
                    eventName,
                    leading = alert.enabled,
                    meta = "Off",
                    onTap = remember(onAlertClick, alert) { { onAlertClick(alert) } },
                    modifier = row,
                    onToggle = remember(onToggle, alert) { { enabled -> onToggle(alert, enabled) } },
                )
            }
        }
        // Standing default alerts, shown in groups below the event's own alerts.
        DefaultAlertGroups(
            defaults = defaults,
            disabledDefaults = disabledDefaults,
            onEditTag = onEditTag,
            onEditDefaults = onEditDefaults,
            headerRing = { index -> groupsHeader(alerts, colors, index) },
            modifier = Modifier.helpTopic("page.default-groups"),
            rowRing = { alert, standing ->
                groupAlertRow(onToggleDefault, eventStart, eventDuration, eventName, onDefaultClick, devices, alert, standing)
            },
        )
    }
}
