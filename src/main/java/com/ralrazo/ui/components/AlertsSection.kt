/*
 * Renders a collapsible "Alerts" block that lists a sorted set of EventAlert values as rows,
 * followed by a dashed "Add alert" button that hands taps back to the caller through onAddAlert.
 * AlertsSection reads colors and the body font from composition locals, builds the header hint
 * from the alert count, and passes each alert to AlertRow. AlertRow gets its text from alertTitle
 * and alertTimeString, which turn an alert's title, offset or clock time into display strings.
 * buildAlertLabel is a public one-line variant of the same text. The preview provides sand colors
 * and shows one filled section and one empty section.
 */
package com.ralrazo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.ui.tooling.preview.Preview
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.alarm
import obnotor.composeapp.generated.resources.bell
import obnotor.composeapp.generated.resources.chevron_right
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.datatypes.TreeSet
import com.ralrazo.lightSandColors
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventAlertType
import com.ralrazo.ui.adaptive.clickable
import kotlinx.datetime.LocalTime

/**
 * These two colors are fixed, so the alert icon circle looks the same under any
 * LocalCalendarColors palette.
 */
private val ICON_TINT = Color(0xFF6B7B5E)
private val ICON_BG   = Color(0xFFD5DDCC)

@Composable
fun AlertsSection(
    alerts: TreeSet<EventAlert>,
    onAddAlert: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors     = LocalCalendarColors.current
    val bodyFont   = LocalBodyFontFamily.current
    val alertCount = alerts.size

    // The hint is pluralised by count: 0 gives "None", 1 gives "1 alert", and 3 gives "3 alerts".
    CollapsibleBlock(
        label     = "Alerts",
        hints     = listOf(if (alertCount == 0) "None" else "$alertCount alert${if (alertCount == 1) "" else "s"}"),
        modifier  = modifier,
        headerIcon = {
            Icon(
                painter            = painterResource(Res.drawable.bell),
                contentDescription = null,
            )
        },
    ) {
        Spacer(Modifier.height(8.dp))

        // When the set is empty, a placeholder line replaces the rows, but the add button below
        // still appears.
        if (alerts.isEmpty()) {
            Text(
                text       = "No alerts set",
                modifier   = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color      = colors.faint,
                fontSize   = 14.sp,
                fontFamily = bodyFont,
            )
        } else {
            // Rows appear in the set's iteration order, which is fixed by the comparator the
            // caller built the TreeSet with. Each row is followed by an 8dp spacer, so the last
            // row also keeps a gap above the add button.
            alerts.forEach { alert ->
                AlertRow(alert = alert)
                Spacer(Modifier.height(8.dp))
            }
        }

        DashedAddButton(onClick = onAddAlert)

        Spacer(Modifier.height(12.dp))
    }
}

@Composable
private fun AlertRow(alert: EventAlert) {
    val colors   = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current

    // Only ALARM gets the alarm icon; every other alert type falls back to the bell.
    val iconRes = if (alert.type == EventAlertType.ALARM)
        Res.drawable.alarm
    else
        Res.drawable.bell

    // Modifier order matters here. The first horizontal padding is an outer 12dp margin that stays
    // outside the rounded background, and the padding after background insets the content inside
    // the card.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .background(colors.surface2, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment     = Alignment.CenterVertically,
    ) {
        // Circular icon container
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(ICON_BG, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter            = painterResource(iconRes),
                contentDescription = null,
                modifier           = Modifier.size(20.dp),
                tint               = ICON_TINT,
            )
        }

        Spacer(Modifier.width(12.dp))

        // Title plus type and time details, filling the remaining width
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text       = alertTitle(alert),
                color      = colors.text,
                fontSize   = 15.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = bodyFont,
            )
            Spacer(Modifier.height(2.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The enum name is shown in capitalised form, so NOTIFICATION becomes
                // "Notification".
                Text(
                    text       = alert.type.name.lowercase().replaceFirstChar { it.uppercase() },
                    color      = colors.accent,
                    fontSize   = 13.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = bodyFont,
                )
                // Time subtitle
                val timeStr = alertTimeString(alert)
                // alertTimeString returns null for alerts without a clock time, so offset-only
                // alerts show just the type on this line.
                if (timeStr != null) {
                    Text(
                        text       = " · $timeStr",
                        color      = colors.muted,
                        fontSize   = 13.sp,
                        fontFamily = bodyFont,
                    )
                }
            }
        }

        // The chevron is only decoration; nothing in this row reacts to a tap.
        Icon(
            painter = painterResource(Res.drawable.chevron_right),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.faint,
        )
    }
}

@Composable
private fun DashedAddButton(onClick: () -> Unit) {
    val colors      = LocalCalendarColors.current
    val bodyFont    = LocalBodyFontFamily.current
    val borderColor = colors.border

    // drawBehind comes after the horizontal padding and before the vertical padding. The dashed
    // outline therefore spans the inset width and the full 14dp-padded height around the label.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .drawBehind {
                // Sizes are converted to pixels with the current density. The border repeats 8dp
                // dashes separated by 6dp gaps along a 1dp stroke.
                val strokePx = 1.dp.toPx()
                val dashPx   = 8.dp.toPx()
                val gapPx    = 6.dp.toPx()
                drawRoundRect(
                    color  = borderColor,
                    cornerRadius = CornerRadius(10.dp.toPx()),
                    style  = Stroke(
                        width      = strokePx,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(dashPx, gapPx)),
                    ),
                    size   = size,
                )
            }
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text       = "+  Add alert",
            color      = colors.accent,
            fontSize   = 14.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = bodyFont,
        )
    }
}

/** Primary title for an alert row. */
private fun alertTitle(alert: EventAlert): String {
    // A title that is empty or only whitespace counts as missing, and the text is then derived
    // from the alert's other fields.
    if (alert.title.isNotBlank()) return alert.title
    return when {
        // An offset takes priority over a clock time. A positive value means before the start, so
        // 15 gives "15 minutes before", -5 gives "5 minutes after", and 0 gives "At event start".
        alert.timeOffsetMinutes != null -> {
            val mins = alert.timeOffsetMinutes!!.toTotalMinutes()
            when {
                mins == 0 -> "At event start"
                mins > 0  -> "$mins minutes before"
                else      -> "${-mins} minutes after"
            }
        }
        // The hour and minute are zero-padded to HH:mm, so 7:05 shows as "07:05". The day count in
        // TimeWithDays is not shown.
        alert.time != null -> {
            val t = alert.time!!.time
            "${t.hour.toString().padStart(2, '0')}:${t.minute.toString().padStart(2, '0')}"
        }
        else -> alert.type.name.lowercase().replaceFirstChar { it.uppercase() }
    }
}

/** Optional HH:mm time shown next to the alert type in the row. */
private fun alertTimeString(alert: EventAlert): String? {
    // An alert with no clock time yields null. For any other alert, only the hour and minute are
    // formatted, and the day count is dropped.
    val timeWithMaybeDays = alert.time ?: return null
    val t = timeWithMaybeDays.time
    return "${t.hour.toString().padStart(2, '0')}:${t.minute.toString().padStart(2, '0')}"
}

/**
 * This differs from alertTitle in three ways: a clock time wins over an offset, units are
 * shortened to "m", and the type is prefixed. For example, an untitled ALARM at 07:00 gives "Alarm
 * at 07:00", and an untitled NOTIFICATION with an offset of 10 gives "Notification 10m before".
 */
fun buildAlertLabel(alert: EventAlert): String {
    if (alert.title.isNotBlank()) return alert.title
    val timeStr = alert.time?.let { t ->
        "${t.time.hour.toString().padStart(2, '0')}:${t.time.minute.toString().padStart(2, '0')}"
    }
    val offsetStr = alert.timeOffsetMinutes?.let { duration ->
        val mins = duration.toTotalMinutes()
        when {
            mins == 0 -> "at event start"
            mins > 0  -> "${mins}m before"
            else      -> "${-mins}m after"
        }
    }
    val typeLabel = alert.type.name.lowercase().replaceFirstChar { it.uppercase() }
    // The order of these branches sets the precedence: time first, then offset, then the bare type
    // name.
    return when {
        timeStr != null   -> "$typeLabel at $timeStr"
        offsetStr != null -> "$typeLabel $offsetStr"
        else              -> typeLabel
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
fun AlertsSection_Preview() {
    // Alerts without a time sort as 0 minutes, together with alerts set at midnight. The id then
    // orders alerts that share the same minute value.
    val alertComparator = compareBy<EventAlert> { it.time?.toMinutes() ?: 0 }
        .thenBy { it.id }

    // Only the colors are provided here, so LocalBodyFontFamily uses its default value.
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        Column(
            modifier            = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            AlertsSection(
                alerts = TreeSet<EventAlert>(alertComparator).apply {
                    add(
                        EventAlert(
                            id = "1",
                            title = "Wake up",
                            type = EventAlertType.ALARM,
                            time = TimeWithDays(LocalTime(7, 0), 0)
                        )
                    )
                    // "10 minutes before" is a literal title rather than one derived from an
                    // offset. Because it is not blank, the row shows it unchanged, followed by
                    // "Notification · 08:50".
                    add(
                        EventAlert(
                            id = "2",
                            title = "10 minutes before",
                            type = EventAlertType.NOTIFICATION,
                            time = TimeWithDays(LocalTime(8, 50), 0)
                        )
                    )
                },
                onAddAlert = {},
            )
            // An empty set exercises the "None" hint and the "No alerts set" placeholder.
            AlertsSection(
                alerts = TreeSet(alertComparator),
                onAddAlert = {},
            )
        }
    }
}
