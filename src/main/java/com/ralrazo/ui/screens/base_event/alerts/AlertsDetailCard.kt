/*
 * Renders an event's Alerts card: a header with the ringing-alert count and an add button, one row
 * per event alert, then the default alert groups. Every row ends in AlertRow, which takes a
 * preformatted clock headline, a qualifier and an optional ring-day label from resolvedAlertTime,
 * alertQualifier and alertRingDay. Those three helpers work from fireMinutes, which turns a
 * trigger type and offset into minutes from midnight of the event day. Devices are loaded once per
 * LocalAlertDevices source and passed down to every row, where AlertBandDeviceSummary chooses
 * between chips and a one-line label. Event alerts become switched rows only when the caller
 * passes a toggle callback, while default rows are always switched and may be locked.
 */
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
import androidx.compose.material3.Switch
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.TextStyle
import obnotor.composeapp.generated.resources.alarm
import obnotor.composeapp.generated.resources.alert_triangle
import obnotor.composeapp.generated.resources.infinity
import com.ralrazo.LocalMonoFontFamily
import com.ralrazo.models.EventAlertType
import com.ralrazo.rememberAtkinsonHyperlegibleFontFamily
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Laptop
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.ui.text.style.TextOverflow
import com.ralrazo.models.AlertMode
import com.ralrazo.ui.screens.AlertDeviceChips
import androidx.compose.ui.text.font.FontFamily
import com.ralrazo.alarm.template.AlertTemplateRenderer
import com.ralrazo.ui.screens.AddAlertUiState
import com.ralrazo.ui.screens.buildAlertPreviewContext
import com.ralrazo.ui.screens.toUiState
import androidx.compose.foundation.Image
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Videocam
import com.ralrazo.applaunch.LocalAppCatalog
import com.ralrazo.models.AlertAction
import com.ralrazo.models.NotificationTriggerType
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import com.ralrazo.CalendarColors
import com.ralrazo.LightSandColors
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.ui.screens.base_event.totalOffsetMinutes
import org.jetbrains.compose.ui.tooling.preview.Preview
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.ui.text.style.TextDecoration
import obnotor.composeapp.generated.resources.chevron_right
import com.ralrazo.models.AlertDisplayStyle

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
    // The device source comes from the composition. produceState below restarts its loader
    // whenever this source instance changes.
    val source = LocalAlertDevices.current
    // Starts as an empty list, so the first frames draw rows before the devices arrive, and
    // AlertBandDeviceSummary then lists a single phone device. runCatching turns any exception
    // from devices() into an empty list, so a failed load does not break the card.
    val devices by produceState(initialValue = emptyList<AlertDevice>(), source) {
        value = runCatching { source.devices() }.getOrDefault(emptyList())
    }
    // Counted with alertsCardCount's default device "phone", from the event alerts, the defaults
    // and the disabled set. The header shows this number, which need not equal alerts.size.
    val count = alertsCardCount(alerts, defaults, disabledDefaults)
    // The 9dp bottom padding comes before the clip, so it acts as outer spacing. The 14dp padding
    // comes after the border, so it insets the content inside the rounded frame.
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
                Icon(
                    painter = painterResource(Res.drawable.bell),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = colors.accent,
                )
            }
            // weight(1f) takes the free width, which pushes the Add button to the end of the
            // header.
            Text(
                text = "ALERTS · $count",
                modifier = Modifier.weight(1f),
                color = colors.accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
                letterSpacing = 0.8.sp,
            )
            // Clip and background come before the click handler, and the padding comes after it,
            // so the tappable area covers the whole 13x7dp-padded pill and not just the label.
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
        // Separates the header from the first event alert row.
        HorizontalDivider(color = colors.divider)
        alerts.forEach { alert ->
            val row = Modifier.helpTopic("page.alert-row")
            // onToggle picks the row kind for all event alerts at once. Null gives read-only rows
            // ending in a chevron. Non-null gives switched rows whose off state mirrors
            // alert.enabled and shows the note "Off".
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
                // remember, keyed on the callback and the alert, keeps the click and switch
                // lambdas as the same objects across recompositions until either input changes, so
                // the rows are not handed fresh lambdas on every pass.
                SwitchedAlertLine(
                    alert,
                    devices,
                    eventStart,
                    eventDuration,
                    eventName,
                    on = alert.enabled,
                    offNote = "Off",
                    onClick = remember(onAlertClick, alert) { { onAlertClick(alert) } },
                    modifier = row,
                    onSwitch = remember(onToggle, alert) { { enabled -> onToggle(alert, enabled) } },
                )
            }
        }
        // Standing default alerts, shown in groups below the event's own alerts.
        DefaultAlertGroups(
            defaults = defaults,
            switchedOff = disabledDefaults,
            onEditTag = onEditTag,
            onEditOverall = onEditDefaults,
            separator = { index -> alertDivider(alerts, colors, index) },
            groupModifier = Modifier.helpTopic("page.default-groups"),
            row = { alert, standing ->
                defaultAlertRow(onToggleDefault, eventStart, eventDuration, eventName, onDefaultClick, devices, alert, standing)
            },
        )
    }
}

/**
 * Alert row ending in a Material switch. on drives both the switch and the row's off styling (off
 * is !on), and offNote appears under the title only while off. locked disables the switch and,
 * while off, adds the change-it-on-the-tag hint. It does not block onClick itself, so callers that
 * need that must guard their own click lambda, as defaultAlertRow does.
 */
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
    // Computed once and formatted with an unpadded hour and two-digit minutes, for example 9:05,
    // 23:40 or 0:00.
    val time = resolvedAlertTime(alert, eventStart, eventDuration)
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
        // Each change is forwarded unchanged, and the switch stays controlled: it only moves once
        // the caller feeds a new on value back into this row.
        Switch(
            checked = on,
            enabled = !locked,
            onCheckedChange = {
                onSwitch(it)
            }
        )
    }
}

/**
 * Capsule-style on/off switch: a 42x73 rounded track with a 32dp round dot
 * inside it.
 *
 * The dot slides between its top (on) and lower (off) position via
 * `knobTop` ([animateDpAsState]) while the track colour cross-fades via
 * [animateColorAsState]. Off = surface2 track with a faint outline and a
 * faint dot; on = solid accent track and a solid white dot.
 */
@Composable 
private fun CapsuleSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
) {
    val colors = LocalCalendarColors.current
    val shape = RoundedCornerShape(21.dp)
    val trackWidth = 42.dp
    // The track is taller than it is wide, so the dot travels vertically.
    val trackHeight = 73.dp
    val dotSize = 32.dp
    // Inset of the dot from the track's start edge and from its top when on.
    val padding = 5.dp
    // Off places the dot 34dp down, so the 32dp dot spans 34–66dp of the 73dp track. On places it
    // at the 5dp inset, spanning 5–37dp. The animation moves between these two positions whenever
    // checked changes.
    val knobTop by animateDpAsState(
        targetValue = if (checked) padding else 34.dp,
        label = "capsuleSwitchKnob",
    )
    // Track fill: accent when on (half-transparent when disabled), surface2 when off.
    val trackColor by animateColorAsState(
        targetValue = when {
            // The enabled check comes first, so an on switch that is disabled falls through to the
            // half-transparent accent.
            checked && enabled -> colors.accent
            checked -> colors.accent.copy(alpha = 0.5f)
            else -> colors.surface2.copy(alpha = if (enabled) 1f else 0.5f)
        },
        label = "capsuleSwitchTrack",
    )
    // Remembered, so toggleable gets the same interaction source on every recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .size(trackWidth, trackHeight)
            .clip(shape)
            .background(trackColor)
            .then(
                if (checked) {
                    // Only the off state gets an outline. In the on state the chain is unchanged.
                    Modifier
                } else {
                    Modifier.border(
                        width = 2.dp,
                        color = colors.faint.copy(alpha = if (enabled) 1f else 0.3f),
                        shape = shape,
                    )
                },
            )
            .toggleable(
                value = checked,
                interactionSource = interactionSource,
                // No ripple on click; the slide and colour crossfade are the feedback.
                indication = null,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = onCheckedChange,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The sliding dot.
        Box(
            modifier = Modifier
                .padding(start = padding)
                .offset(y = knobTop)
                .size(dotSize)
                .clip(CircleShape)
                .background(
                    if (checked) {
                        // The solid white dot stands out on the accent track when on. The faint
                        // dot matches the off outline and fades further when disabled.
                        Color.White
                    } else {
                        colors.faint.copy(alpha = if (enabled) 1f else 0.4f)
                    },
                ),
        )
    }
}

/**
 * Read-only alert row. It is never drawn as off, has no off note and ends in a chevron. Tapping
 * the body below the band calls onClick.
 */
@Composable 
private fun AlertLine(
    alert: EventAlert,
    devices: List<AlertDevice>,
    eventStart: LocalTime,
    eventDuration: Duration,
    eventName: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Needed only for the chevron tint.
    val colors = LocalCalendarColors.current
    // Resolve the alert time once and build the displayed "H:MM" from that value.
    AlertRow(
        alert = alert,
        devices = devices,
        headline = resolvedAlertTime(alert, eventStart, eventDuration).let { t ->
            "${t.hour}:${t.minute.toString().padStart(2, '0')}"
        },
        qualifier = alertQualifier(alert),
        onClick = onClick,
        ringDay = alertRingDay(alert, eventStart, eventDuration),
        name = renderedAlertText(alert, eventName, eventStart, eventDuration),
        modifier = modifier,
    ) {
        AlertLineChevron(colors)
    }
}

// EditLocksBanner — red warning banner with a history action, shown after a recurrence edit.
@Composable
private fun EditLocksBanner(onViewHistory: () -> Unit) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    Column {
        // FlowRow lets the action pill wrap below the text when the width is narrow. The text's
        // weight takes whatever width is left on its line.
        FlowRow(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(colors.danger.copy(alpha = 0.10f))
                    .border(1.dp, colors.danger, RoundedCornerShape(10.dp))
                    .padding(start = 10.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(Res.drawable.alert_triangle),
                contentDescription = null,
                tint = colors.danger,
                modifier = Modifier.size(16.dp),
            )
            Text(
                "RECURRENCE EDITED FROM HERE - ALL ALERTS AT THE EVENT'S ORIGINAL EXACT TIME",
                fontSize = 10.sp,
                color = colors.danger,
                fontFamily = bodyFont,
                lineHeight = 15.sp,
                modifier = Modifier.weight(1f),
            )
            // The label has an explicit line break, matched by lines = 2.
            ActionPill("VIEW\nHISTORY", colors.danger, bg = colors.border, lines = 2, onClick = onViewHistory)
        }
        // The hint sits below the banner, outside its red border, indented by 22dp.
        Box(modifier = Modifier.padding(start = 22.dp, top = 6.dp)) {
            ChangeItOnTheTag()
        }
    }
}

// BaseEventUndoBanner — red panel for the alert-setting edit history.
// Absent entirely when empty; the warning row shows the count of changed events (or
// "NO EVENTS CHANGED" when every entry is from today) and a toggle that expands the entries.
@Composable
private fun BaseEventUndoBanner(
    entries: List<BaseEventEditHistoryItem>,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // Remembered ahead of the empty check, so the expanded flag stays in the composition even on
    // passes that return early.
    var isHistoryExpanded by remember { mutableStateOf(false) }

    // Nothing at all is drawn for an empty list, not even spacing.
    if (entries.isEmpty()) return

    // Example: with three entries, one of them not from today, the label reads "3 CHANGED-SETTING
    // EVENTS". The count includes today's entries too.
    val allFromToday = entries.all { it.isToday }

    Column {
        FlowRow(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(colors.danger.copy(alpha = 0.10f))
                    .border(1.dp, colors.danger, RoundedCornerShape(10.dp))
                    .padding(start = 10.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(Res.drawable.alert_triangle),
                contentDescription = null,
                tint = colors.danger,
                modifier = Modifier.size(16.dp),
            )
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (allFromToday) "NO EVENTS CHANGED" else "${entries.size} CHANGED-SETTING EVENTS",
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.4.sp,
                    color = colors.danger,
                    fontFamily = bodyFont,
                )
                Spacer(Modifier.width(6.dp))
                Icon(
                    painter = painterResource(Res.drawable.infinity),
                    contentDescription = "much infinity",
                    tint = colors.danger,
                    modifier = Modifier.size(14.dp),
                )
            }
            // The pill only flips the local expanded flag. No callback leaves this banner.
            ActionPill(
                "AUTO-UNDO\nHISTORY",
                colors.danger,
                bg = colors.border,
                lines = 2,
                onClick = { isHistoryExpanded = !isHistoryExpanded },
            )
        }
        if (isHistoryExpanded) {
            Column(modifier = Modifier.padding(top = 4.dp)) {
                // Each entry is followed by a 4dp spacer, the last one included.
                entries.forEach { item ->
                    BaseEventUndoRow(item = item)
                    Spacer(Modifier.height(4.dp))
                }
            }
        }
    }
}

/**
 * Shared body of every alert row. A tinted band holds the type label and device summary, and a
 * tappable body holds the time column, the title line with badges, the optional off note and the
 * trailing slot. Callers pass the headline already formatted. off tints the band with surface2 and
 * dims the time column to 45%.
 */
@Composable
fun AlertRow(
    alert: EventAlert,
    devices: List<AlertDevice>,
    headline: String,
    qualifier: String,
    onClick: () -> Unit,
    ringDay: String? = null,
    off: Boolean = false,
    offNote: String? = null,
    name: String? = null,
    locked: Boolean = false,
    modifier: Modifier = Modifier,
    trailing: @Composable () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // A separate font for the time, qualifier and ring-day texts, distinct from the body font.
    val timeFont = rememberAtkinsonHyperlegibleFontFamily()
    // Every type other than ALARM is labelled Notification.
    val typeLabel = if (alert.type == EventAlertType.ALARM) "Alarm" else "Notification"
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, colors.border, RoundedCornerShape(12.dp)),
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(if (off) colors.surface2 else colors.accentBg)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter =
                    painterResource(
                        if (alert.type == EventAlertType.ALARM) Res.drawable.alarm else Res.drawable.bell,
                    ),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = colors.accent,
            )
            // The countdown display style overrides the band label whatever the type. The title
            // area below still uses typeLabel.
            Text(
                if (alert.displayStyle == com.ralrazo.models.AlertDisplayStyle.COUNTDOWN) "Countdown".uppercase() else typeLabel.uppercase(),
                modifier = Modifier.padding(start = 6.dp),
                color = colors.accent,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
                letterSpacing = 0.8.sp,
            )
            Spacer(Modifier.weight(1f))
            AlertBandDeviceSummary(alert, devices)
        }
        HorizontalDivider(color = colors.border)
        // Only this body row reacts to taps, with no visual indication. The band above ignores
        // taps.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onClick,
                    )
                    .padding(horizontal = 14.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 78dp width keeps the title column at the same position in every row,
            // however long the time or qualifier is.
            Column(
                modifier = Modifier.width(78.dp).alpha(if (off) 0.45f else 1f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                TightColonTime(headline = headline, font = timeFont, color = colors.accent)
                Text(
                    qualifier,
                    color = colors.muted,
                    modifier = Modifier.padding(top = 6.dp),
                    fontSize = 10.sp,
                    fontFamily = timeFont,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                )
                // Present only for relative alerts that fire on a different day from the event
                // start, for example "Day Before".
                if (ringDay != null) {
                    Text(
                        ringDay,
                        color = colors.accent,
                        modifier = Modifier.padding(top = 2.dp),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = timeFont,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    )
                }
            }
            Column(modifier = Modifier.weight(1f)) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    itemVerticalAlignment = Alignment.CenterVertically,
                ) {
                    // A name replaces both type labels; without one, the alert's own title (or the
                    // type when the title is blank) shows plain, followed by the uppercased type.
                    if (name != null) {
                        FlowText(
                            name,
                            color = colors.text,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 19.sp,
                            maxLines = 3,
                            minSize = 9.sp,
                            style = TextStyle(fontFamily = bodyFont),
                        )
                    } else {
                        FlowText(
                            alert.title.ifBlank { typeLabel },
                            color = colors.text,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 19.sp,
                            maxLines = 3,
                            minSize = 9.sp,
                            style = TextStyle(fontFamily = bodyFont),
                        )
                        FlowText(
                            typeLabel.uppercase(),
                            modifier = Modifier.padding(top = 2.dp, bottom = 2.dp),
                            color = colors.accent,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 2,
                            minSize = 9.5.sp,
                            style = TextStyle(fontFamily = bodyFont),
                        )
                    }
                    // The badges follow the title in both branches, including when a rendered name
                    // replaces the title.
                    AlertOppositeTypeBadge(alert.type)
                    LoopBadge(alert)
                }
                // Needs both off and a note. AlertLine passes neither, so its rows never show this
                // text.
                if (off && offNote != null) {
                    Text(
                        offNote,
                        color = colors.muted,
                        modifier = Modifier.padding(top = 5.dp),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = bodyFont,
                    )
                    // The tag hint is shown only for rows that are off as well as locked.
                    if (locked) ChangeItOnTheTag()
                }
            }
            trailing()
        }
    }
}

// The alert's type drawn in the opposite colours to its label: ink fill, background-coloured text.
@Composable
private fun AlertOppositeTypeBadge(type: EventAlertType) {
    val colors = LocalCalendarColors.current
    // Any non-ALARM type reads NOTICE here, while the band above says NOTIFICATION.
    Text(
        if (type == EventAlertType.ALARM) "ALARM" else "NOTICE",
        modifier = Modifier.clip(CircleShape).background(colors.text).padding(horizontal = 8.dp, vertical = 3.dp),
        color = colors.bg,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = LocalBodyFontFamily.current,
    )
}

/**
 * Infinity badge for repeating alerts. It is drawn only when enforcement is NAG and
 * reminderIntervalMs is positive, so a NAG alert with a zero or negative interval gets no badge.
 */
@Composable
private fun LoopBadge(alert: EventAlert) {
    val colors = LocalCalendarColors.current
    if (alert.enforcement != com.ralrazo.models.AlertEnforcementMode.NAG || alert.reminderIntervalMs <= 0L) return
    Row(
        modifier =
            Modifier
                .clip(CircleShape)
                .background(colors.danger.copy(alpha = 0.12f))
                .border(1.5f.dp, colors.danger, CircleShape)
                .padding(horizontal = 9.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Drawn in the monospaced font so the symbol keeps a fixed width inside the pill.
        Text(
            "∞",
            color = colors.danger,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalMonoFontFamily.current,
        )
    }
}

// Summarises which alert devices are ringing: a chip row when their modes differ,
// otherwise a compact device icon followed by a joined label of the ringing devices.
@Composable
private fun AlertBandDeviceSummary(alert: EventAlert, devices: List<AlertDevice>) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // When no devices are loaded yet, or the load failed, a single phone device keyed "phone" is
    // listed, so the band still reflects the alert's phone mode.
    val listed = if (devices.isEmpty()) listOf(AlertDevice("phone", "Phone", "", true)) else devices
    // Pairs each device with the alert's mode on it and drops devices whose mode is OFF.
    val ringing = listed.mapNotNull { d ->
        val mode = alert.modeOn(d.key)
        if (mode != AlertMode.OFF) d to mode else null
    }
    // Nothing is drawn when every listed device is OFF.
    if (ringing.isEmpty()) return
    val modes = ringing.map { it.second }
    // Chips are used only when the ringing devices disagree on mode. With a single shared mode,
    // the compact line joins their names with ", ".
    if (modes.distinct().size > 1) {
        AlertDeviceChips(alert = alert, devices = devices)
    } else {
        Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon comes from the first ringing device only, so a line that mixes phone and
            // laptop shows one icon.
            val icon = if (ringing.first().first.isPhone) Icons.Outlined.PhoneAndroid else Icons.Outlined.Laptop
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(13.dp), tint = colors.accent)
            // Remembered without keys, so the same labelling lambda is reused on every
            // recomposition. It labels each device by its name.
            val deviceLabel = remember { { pair: Pair<AlertDevice, AlertMode> -> pair.first.name } }
            val summary = ringing.joinToString(", ", transform = deviceLabel)
            Text(
                text = summary,
                color = colors.accent,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

// Draws "HH:MM" with the colon in a narrow, slightly raised box so the digits sit close together.
@Composable
private fun TightColonTime(headline: String, font: FontFamily, color: Color) {
    // Example: "9:05" gives hours "9" and minutes "05". A headline with no colon goes entirely
    // into hours, minutes stays empty and no colon is drawn.
    val hours = headline.substringBefore(':', missingDelimiterValue = headline)
    val minutes = headline.substringAfter(':', missingDelimiterValue = "")
    Row(
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Digits share one size and line height, so with bottom alignment the hours, colon box and
        // minutes line up.
        Text(
            text = hours,
            color = color,
            fontSize = 23.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = font,
            letterSpacing = 0.3.sp,
            lineHeight = 23.sp,
        )
        if (minutes.isNotEmpty()) {
            Box(
                modifier = Modifier.width(13.dp).offset(y = (-2).dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = ":",
                    color = color,
                    fontSize = 23.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = font,
                )
            }
            Text(
                text = minutes,
                color = color,
                fontSize = 23.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = font,
                letterSpacing = 0.3.sp,
                lineHeight = 23.sp,
            )
        }
    }
}

// Fills the placeholders in the alert title; null when there is no event name or no placeholder.
private fun renderedAlertText(
    alert: EventAlert,
    eventTitle: String,
    eventTime: LocalTime,
    eventDuration: Duration,
): String? {
    // Both checks run before any rendering work. When either fails, AlertRow falls back to the
    // alert's own title.
    if (eventTitle.isBlank() || !alert.title.contains('%')) return null
    // A UI state is built from the alert using the event title, the existingAlarms of a fresh
    // AddAlertUiState, the duration and the start time. Its preview context supplies the values
    // that AlertTemplateRenderer substitutes into the title.
    val seeded = alert.toUiState(
        eventTitle, AddAlertUiState(eventName = "").existingAlarms,
        eventDuration, eventTime,
    )
    return AlertTemplateRenderer.render(
        alert.title, buildAlertPreviewContext(seeded),
    )
}

/**
 * Compact chip for an alert's action, with an optional leading icon and a one-line muted label.
 */
@Composable
private fun ActionChip(action: AlertAction) {
    val colors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    // An app icon is drawn only for OpenApp actions, and only when a LocalAppCatalog is provided.
    // A null at any step of the chain draws no image.
    val icon = (action as? AlertAction.OpenApp)?.app
        ?.let { LocalAppCatalog.current?.iconFor(it.packageName) }
    // The label is chosen per action kind: the app's label, "Call" plus the display name, or the
    // link's verb label.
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
        // Only links flagged as meetings get the camera icon. Other links show just their label.
        if (action is AlertAction.OpenLink && action.isMeeting) {
            Icon(
                imageVector = Icons.Outlined.Videocam,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = colors.muted,
            )
        }
        // Kept to a single unwrapped line with an ellipsis, so a long label cannot grow the chip's
        // height.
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
    // A stored time wins, and its daysOffset plays no part here. The day shows through
    // alertQualifier instead.
    alert.time?.let { return it.time }
    // mod keeps the result within 0..1439 even for negative minutes. Example: a start of 00:10
    // with a BEFORE_EVENT offset worth 30 minutes gives -20, which maps to 1420, i.e. 23:40.
    val minutes = fireMinutes(alert, start, duration).mod(MINUTES_IN_DAY)
    return LocalTime(minutes / 60, minutes % 60)
}

/** The day words for the day a relative alert rings on, or null for alerts with a stored time,
 * alerts without an offset, and alerts firing exactly at the event start. */
fun alertRingDay(
    alert: EventAlert,
    start: LocalTime,
    duration: Duration,
): String? {
    if (alert.time != null) return null
    // Alerts without an offset return null even when they have a trigger type.
    val offsetMinutes = alert.timeOffsetMinutes ?: return null
    // A zero offset counted from the event start fires at the start itself.
    val onEventStart = alert.triggerType == NotificationTriggerType.BEFORE_EVENT ||
        alert.triggerType == NotificationTriggerType.DURING_EVENT_AFTER_EVENT_STARTS
    // Only start-anchored triggers skip a zero offset. End-anchored ones still go through dayWords
    // and get a label when the event ends past midnight. Examples: a start of 00:10 with 30
    // minutes before gives -20, floorDiv -1, "Day Before"; a 23:00 start, a 60-minute duration and
    // 90 minutes after the end give 1530, floorDiv 1, "Day After".
    if (onEventStart && offsetMinutes.days == 0 && offsetMinutes.hours == 0 && offsetMinutes.minutes == 0) return null
    // floorDiv: an alert can roll back to a fire time on an earlier day (negative minutes).
    return dayWords(fireMinutes(alert, start, duration).floorDiv(MINUTES_IN_DAY))
}

/** Resolves the clock instant an interval alert fires — start ± offset and
 *  end ± offset (minutes); the start when there is no trigger type. */
private fun fireMinutes(alert: EventAlert, start: LocalTime, duration: Duration): Int {
    // A missing offset counts as zero, so a trigger type with no offset fires exactly at the start
    // or the end.
    val offset = alert.timeOffsetMinutes?.totalOffsetMinutes() ?: 0
    // Minutes since midnight of the event's day.
    val startMin = start.hour * 60 + start.minute
    // Can exceed 1439 for events that run past midnight. Callers wrap the result with mod or floor
    // it with floorDiv.
    val endMin = startMin + duration.totalOffsetMinutes()
    // The result is unbounded both ways: BEFORE_EVENT can go negative, and end-based triggers can
    // pass one day.
    return when (alert.triggerType) {
        NotificationTriggerType.BEFORE_EVENT -> startMin - offset
        NotificationTriggerType.DURING_EVENT_AFTER_EVENT_STARTS -> startMin + offset
        NotificationTriggerType.DURING_EVENT_BEFORE_EVENT_ENDS -> endMin - offset
        NotificationTriggerType.AFTER_EVENT -> endMin + offset
        // With no trigger type, any offset is ignored.
        null -> startMin
    }
}

/** Day qualifier — "Day Before", "2 Days After" — or null for a zero offset. */
private fun dayWords(daysOffset: Int): String? = when {
    // Only -1 and 1 get singular wording. For example, -3 gives "3 Days Before" and 2 gives "2
    // Days After".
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
    // For a fixed time, daysOffset alone chooses the words, and 0 reads "Fixed Time".
    alert.time != null -> when (alert.time.daysOffset) {
        -1 -> "Day Before"
        0 -> "Fixed Time"
        1 -> "Day After"
        else -> if (alert.time.daysOffset < 0) "${-alert.time.daysOffset} Days Before" else "${alert.time.daysOffset} Days After"
    }
    else -> {
        // Without an offset the phrase is empty, and trim leaves only the direction, e.g.
        // "Before". With no trigger type the result is blank.
        val phrase = alert.timeOffsetMinutes?.let { offsetPhrase(it) } ?: ""
        when (alert.triggerType) {
            // Example: an offset of 15 minutes gives "15 Minutes Before", and 1 hour after the end
            // gives "1 Hour After End".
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
    // Units are added largest first and only when positive, so take(2) drops the smallest. For
    // example, 1 day, 2 hours and 5 minutes give "1 Day 2 Hours".
    val parts = mutableListOf<String>()
    if (duration.days > 0) parts += "${duration.days} Day${if (duration.days == 1) "" else "s"}"
    if (duration.hours > 0) parts += "${duration.hours} Hour${if (duration.hours == 1) "" else "s"}"
    if (duration.minutes > 0) parts += "${duration.minutes} Minute${if (duration.minutes == 1) "" else "s"}"
    // When every unit is zero or negative, the list is empty and the phrase becomes "0 Minutes".
    return parts.take(2).ifEmpty { listOf("0 Minutes") }.joinToString(" ")
}

/**
 * Preview with one relative alert and one fixed-time alert. Because onToggle is non-null, both
 * render as switched rows. The first reads "15 Minutes Before" with no ring-day label. The second
 * shows 8:00 with "Day Before".
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun AlertsDetailCard_Preview() {
    // Only the colour local is overridden. Every other composition local keeps its default.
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

/**
 * Ignores both arguments. It fits wherever a (String, Boolean) callback is needed.
 */
private fun noOpNameFlag(id: String, on: Boolean) {}

/**
 * Ignores the alert. It fits an (EventAlert) callback slot.
 */
private fun noOpAlert(a: EventAlert) {}

/**
 * Ignores the tag. It fits an (EventTag) callback slot.
 */
private fun noOpTag(t: EventTag) {}

/**
 * Forwards the alert and its new state to the callback unchanged.
 */
private fun toggleAlert(onToggle: (EventAlert, Boolean) -> Unit, a: EventAlert, on: Boolean) = onToggle(a, on)

/**
 * Reports the alert's id, not the alert itself, as the key passed to onToggleDefault.
 */
private fun toggleDefaultAlert(onToggleDefault: (String, Boolean) -> Unit, a: EventAlert, on: Boolean) = onToggleDefault(a.id, on)

/**
 * Example: with no event alerts, index 0 draws nothing and index 1 draws a divider. With any event
 * alerts, every index draws one.
 */
@Composable
private fun alertDivider(alerts: List<EventAlert>, colors: CalendarColors, i: Int) {
    // No divider before the first row when there are no alerts.
    if (i > 0 || alerts.isNotEmpty()) HorizontalDivider(color = colors.divider)
}

/**
 * Builds one default alert row as a switched line driven by its standing: on, offNote and lockedBy
 * all come from st.
 */
@Composable
private fun defaultAlertRow(
    onToggleDefault: (String, Boolean) -> Unit,
    eventStart: LocalTime,
    eventDuration: Duration,
    eventName: String,
    onDefaultClick: (EventAlert) -> Unit,
    devices: List<AlertDevice>,
    a: EventAlert,
    st: DefaultAlertStanding,
) {
    // Remembered per callback and alert, so the switch receives the same lambda until either
    // changes.
    val toggleDef = remember(onToggleDefault, a) { { on: Boolean -> toggleDefaultAlert(onToggleDefault, a, on) } }
    // A locked row swallows taps, because the click lambda checks lockedBy, and its switch is
    // disabled. The same standing value also sets the on state and the off note.
    SwitchedAlertLine(
        alert = a,
        devices = devices,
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

/**
 * Adapts the switched-line parameters to CapsuleSwitch, with locked turned into a disabled switch.
 */
@Composable
private fun switchedAlertLineSwitch(
    on: Boolean,
    onSwitch: (Boolean) -> Unit,
    locked: Boolean,
) { CapsuleSwitch(checked = on, onCheckedChange = onSwitch, enabled = !locked) }

/**
 * Reads the state's current Dp and returns its raw value, so 5.dp gives 5f.
 */
private fun knobTopValue(knobTop: State<Dp>): Float = knobTop.value.value

// Trailing chevron shown at the end of an alert line.
@Composable
private fun AlertLineChevron(colors: CalendarColors) {
    // Drawn in the faint colour at 15dp, so it stays lighter than the row text.
    Icon(
        painterResource(Res.drawable.chevron_right),
        null,
        Modifier.size(15.dp),
        tint = colors.faint,
    )
}

// Title of an alert row, followed by its action chip while the alert is on.
// A blank title falls back to "Countdown" for countdown alerts, otherwise to the type label.
@Composable
private fun FlowRowScope.AlertRowTitle(
    name: String?,
    alert: EventAlert,
    off: Boolean,
    colors: CalendarColors,
    bodyFont: FontFamily,
    typeLabel: String,
) {
    // A supplied name wins even when it is blank, and then the fallback applies: an empty name
    // gives "Countdown" or the type label.
    val title = (name ?: alert.title).ifBlank {
        if (alert.displayStyle == AlertDisplayStyle.COUNTDOWN) "Countdown" else typeLabel
    }
    Text(
        text = title,
        color = if (off) colors.muted else colors.text,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = bodyFont,
        textDecoration = if (off) TextDecoration.LineThrough else null,
    )
    // While off, the title is muted and struck through, and the action chip is hidden.
    if (!off) {
        alert.action?.let { ActionChip(it) }
    }
}

// Label of a device in the alert band's device summary.
private fun deviceLabel(pair: Pair<AlertDevice, *>): CharSequence {
    // The pair's second element is ignored. Any phone device is labelled "Phone", whatever its
    // name.
    val (device, _) = pair
    return if (device.isPhone) "Phone" else device.name
}
