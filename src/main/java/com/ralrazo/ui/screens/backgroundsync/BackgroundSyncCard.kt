/*
 * Builds the background sync settings section: a labelled card with two tappable value rows, a day
 * diagram, a last-sync row with a manual sync button, then a hint and, in some cases, a battery
 * optimisation card. Every piece reads its colours from LocalCalendarColors and its font from
 * LocalBodyFontFamily. The caller owns all state and passes in the setting, the battery flag, the
 * last-sync text and a syncing flag. The card only reports taps through onEdit, onSyncNow and
 * onTurnOffBatteryOptimisation.
 */
package com.ralrazo.ui.screens.backgroundsync

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.chevron_right

import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.background.BackgroundSyncSetting
import com.ralrazo.background.SyncFrequency
import com.ralrazo.background.SyncHours
import com.ralrazo.background.backgroundSyncHint
import com.ralrazo.background.clockLabel
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.screens.calendarsync.ConnectButton
import com.ralrazo.ui.screens.calendarsync.SyncCard
import com.ralrazo.ui.screens.calendarsync.SyncHint
import com.ralrazo.ui.screens.calendarsync.SyncSectionLabel

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Settings card for background sync. The frequency and hours rows open the
 * editor; the diagram shows how the scheduled setting lays out across the day.
 */
@Composable
fun BackgroundSyncCard(
    setting: BackgroundSyncSetting,
    batteryOptimisationOff: Boolean,
    lastSync: LastSyncLines,
    syncing: Boolean,
    onEdit: () -> Unit,
    onSyncNow: () -> Unit,
    onTurnOffBatteryOptimisation: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The section label, the card, the hint and the optional battery card stack top to bottom in
    // this order.
    Column(modifier = modifier.fillMaxWidth()) {
        SyncSectionLabel("Background sync")
        SyncCard {
            // This row and the Sync Hours row both call the same onEdit, so tapping either one
            // opens the same editor.
            ValueRow(
                name = "Sync",
                value = setting.frequency.label,
                onClick = onEdit,
            )
            RowDivider()
            // The value is the two clockLabel results joined by " to ", taken straight from the
            // raw setting rather than the scheduled one.
            ValueRow(
                name = "Sync Hours",
                value = "${clockLabel(setting.hours.from)} to ${clockLabel(setting.hours.until)}",
                onClick = onEdit,
            )
            RowDivider()
            // The diagram shows the setting as it will actually be scheduled.
            val scheduledSetting = setting.scheduled(batteryOptimisationOff)
            // The start padding of 14.5.dp matches the rows' horizontal padding and the divider
            // inset, so the diagram lines up with the text.
            SyncDayDiagram(
                setting = scheduledSetting,
                modifier = Modifier.padding(start = 14.5.dp, end = 12.dp, top = 10.dp, bottom = 4.dp),
            )
            RowDivider()
            LastSyncRow(lastSync, syncing, onSyncNow)
        }
        // The hint sits outside the card and gets the same battery flag as the scheduling call.
        SyncHint(backgroundSyncHint(setting, batteryOptimisationOff))
        // The battery card appears only when mayBeChosen returns false for the current flag. Its
        // 12.dp top padding separates it from the hint.
        if (!setting.mayBeChosen(batteryOptimisationOff)) {
            BatteryOptimisationCard(
                onTurnOffBatteryOptimisation,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
    }
}

@Composable
private fun ValueRow(name: String, value: String, onClick: () -> Unit) {
    // Both values come from composition locals, so a provider for them must be above this in the
    // tree.
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.5.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight of 1f makes the name take all the spare width, which pushes the value and
        // chevron to the end.
        Text(
            text = name,
            modifier = Modifier.weight(1f),
            color = colors.text,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = bodyFont,
            letterSpacing = 0.5.sp,
            lineHeight = 24.sp,
        )
        Text(
            text = value,
            color = colors.accent,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = bodyFont,
            letterSpacing = 0.5.sp,
            lineHeight = 24.sp,
        )
        Spacer(Modifier.width(8.dp))
        // The chevron is decorative, so contentDescription is null; the clickable Button role on
        // the whole row carries the semantics.
        Image(
            painter = painterResource(Res.drawable.chevron_right),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            colorFilter = ColorFilter.tint(colors.faint),
        )
    }
}

@Composable
private fun RowDivider() {
    val colors = LocalCalendarColors.current
    // The divider is inset 14.5.dp at the start to align with the row text and runs to the right
    // edge.
    HorizontalDivider(
        modifier = Modifier.padding(start = 14.5.dp),
        thickness = 1.dp,
        color = colors.divider,
    )
}

@Composable
private fun LastSyncRow(lines: LastSyncLines, syncing: Boolean, onSyncNow: () -> Unit) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.5.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight and the 12.dp end padding let long title or detail text wrap before it
        // reaches the button.
        Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
            Text(
                text = lines.title,
                color = colors.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
                letterSpacing = 0.5.sp,
                lineHeight = 24.sp,
            )
            Text(
                text = lines.detail,
                color = colors.muted,
                fontSize = 12.5.sp,
                fontFamily = bodyFont,
                letterSpacing = 0.5.sp,
                lineHeight = 20.sp,
            )
        }
        ConnectButton(
            label = "Sync Now",
            onClick = onSyncNow,
            busy = syncing,
            busyLabel = "Syncing\u2026",
        )
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun BackgroundSyncCard_Preview() {
    // LightSandColors is provided here because the card and its rows read LocalCalendarColors.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        BackgroundSyncCard(
            setting = BackgroundSyncSetting(
                frequency = SyncFrequency(15),
                hours = SyncHours(from = 360, until = 1_320),
            ),
            batteryOptimisationOff = false,
            lastSync = LastSyncLines(title = "Synced 21 days ago", detail = "21 Jun at 15:54"),
            syncing = false,
            onEdit = {},
            onSyncNow = {},
            onTurnOffBatteryOptimisation = {},
        )
    }
}
