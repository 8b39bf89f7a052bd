package com.ralrazo.ui.screens.base_event.alerts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.alarm
import obnotor.composeapp.generated.resources.alert_triangle
import obnotor.composeapp.generated.resources.bell
import obnotor.composeapp.generated.resources.infinity
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalMonoFontFamily
import com.ralrazo.alertaction.AlertDevice
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventAlertType
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.rememberAtkinsonHyperlegibleFontFamily
import org.jetbrains.compose.resources.painterResource

// EditLocksBanner — red warning banner with a history action, shown after a recurrence edit.
@Composable
private fun EditLocksBanner(onViewHistory: () -> Unit) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    Column {
        // This banner uses the same shape, tint and padding as the undo banner, so the two look
        // the same when stacked.
        FlowRow(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(colors.bad.copy(alpha = 0.10f))
                    .border(1.dp, colors.bad, RoundedCornerShape(10.dp))
                    .padding(start = 10.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(Res.drawable.alert_triangle),
                contentDescription = null,
                tint = colors.bad,
                modifier = Modifier.size(16.dp),
            )
            // weight(1f) takes the width left over in its line, which pushes the pill to the far
            // edge.
            Text(
                "RECURRENCE EDITED FROM HERE - ALL ALERTS AT THE EVENT'S ORIGINAL EXACT TIME",
                fontSize = 10.sp,
                color = colors.bad,
                fontFamily = bodyFont,
                lineHeight = 15.sp,
                modifier = Modifier.weight(1f),
            )
            // The "\n" together with lines = 2 keeps the pill label at exactly two lines.
            ActionPill("VIEW\nHISTORY", colors.bad, bg = colors.border, lines = 2, onClick = onViewHistory)
        }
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
    // The flag is remembered before the empty check so its slot is kept on every call, and the
    // expanded state survives the list going empty and coming back.
    var isHistoryExpanded by remember { mutableStateOf(false) }

    // With no entries nothing is drawn at all, not even the warning row.
    if (entries.isEmpty()) return

    // The early return above means this is only true when at least one entry exists and every
    // entry is from today. Mixed lists still count every entry: three entries with one from today
    // reads "3 CHANGED-SETTING EVENTS".
    val isOnlyZombies = entries.all { it.isToday }

    Column {
        FlowRow(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(colors.bad.copy(alpha = 0.10f))
                    .border(1.dp, colors.bad, RoundedCornerShape(10.dp))
                    .padding(start = 10.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painter = painterResource(Res.drawable.alert_triangle),
                contentDescription = null,
                tint = colors.bad,
                modifier = Modifier.size(16.dp),
            )
            // The count text and infinity icon share one weighted row, so they wrap together and
            // never split across lines.
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (isOnlyZombies) "NO EVENTS CHANGED" else "${entries.size} CHANGED-SETTING EVENTS",
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.4.sp,
                    color = colors.bad,
                    fontFamily = bodyFont,
                )
                // The spacer keeps a fixed 6dp gap between the count and the icon.
                Spacer(Modifier.width(6.dp))
                Icon(
                    painter = painterResource(Res.drawable.infinity),
                    contentDescription = "much infinity",
                    tint = colors.bad,
                    modifier = Modifier.size(14.dp),
                )
            }
            // This pill only toggles the local expanded state; it triggers no undo itself.
            ActionPill(
                "AUTO-UNDO\nHISTORY",
                colors.bad,
                bg = colors.border,
                lines = 2,
                onClick = { isHistoryExpanded = !isHistoryExpanded },
            )
        }
        // Entries render in list order, each followed by a 4dp gap, including the last one.
        if (isHistoryExpanded) {
            Column(modifier = Modifier.padding(top = 4.dp)) {
                entries.forEach { item ->
                    BaseEventUndoRow(item = item)
                    Spacer(Modifier.height(4.dp))
                }
            }
        }
    }
}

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
    val timeFont = rememberAtkinsonHyperlegibleFontFamily()
    // Every type other than ALARM is labelled "Notification".
    val typeLabel = if (alert.type == EventAlertType.ALARM) "Alarm" else "Notification"
    // Padding comes before clip and border, so the 10dp top gap sits outside the rounded outline.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, colors.border, RoundedCornerShape(12.dp)),
    ) {
        // The header band switches to the surface2 colour when off, rather than the accent
        // background.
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
            // The countdown display style replaces the type label here, but the icon still follows
            // the alarm/notification type.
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
        // Only this body row takes the tap; the header band above it does not. A null indication
        // means no ripple. The interaction source is remembered so it is not recreated on each
        // recomposition.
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
            // The fixed 78dp width keeps the time column the same size from row to row. When the
            // alert is off, the column is dimmed to 45% alpha.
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
                    // A name replaces both type labels; without one, the type shows twice, once
                    // plain and once uppercased.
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
                            typeLabel,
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
                    // Both badges sit in the same flow as the label, so they wrap onto a new line
                    // when space runs out.
                    AlertOppositeTypeBadge(alert.type)
                    LoopBadge(alert)
                }
                // The note is shown only when the alert is off. The lock tag needs all three of
                // off, a note and locked.
                if (off && offNote != null) {
                    Text(
                        offNote,
                        color = colors.muted,
                        modifier = Modifier.padding(top = 5.dp),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = bodyFont,
                    )
                    if (locked) ChangeItOnTheTag()
                }
            }
            // The trailing slot is inside the clickable row, so taps that it does not consume
            // itself fall through to onClick.
            trailing()
        }
    }
}

@Composable
private fun LoopBadge(alert: EventAlert) {
    val colors = LocalCalendarColors.current
    // The badge appears only for NAG enforcement with a positive repeat interval. A zero or
    // negative interval hides it, even in NAG mode.
    if (alert.enforcement != com.ralrazo.models.AlertEnforcementMode.NAG || alert.reminderIntervalMs <= 0L) return
    Row(
        modifier =
            Modifier
                .clip(CircleShape)
                .background(colors.alarmRed.copy(alpha = 0.12f))
                .border(1.5f.dp, colors.alarmRed, CircleShape)
                .padding(horizontal = 9.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "∞",
            color = colors.alarmRed,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalMonoFontFamily.current,
        )
    }
}
