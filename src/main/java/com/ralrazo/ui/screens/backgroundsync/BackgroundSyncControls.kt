/*
 * Lays out the background sync settings as one column that holds no copy of the setting. Every
 * child edit builds a changed copy of the given setting and hands it to onChange, so the caller
 * must pass the new setting back in before the screen shows it. The only local state is the
 * battery flag. That flag is remembered without a key, so its first value comes from the first
 * setting shown, and only a frequency pick on the slider can set it later. BatteryCardFor reads
 * that flag together with the battery state to pick which card to show, if any.
 */
package com.ralrazo.ui.screens.backgroundsync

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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.background.BackgroundSyncSetting
import com.ralrazo.background.countLabel
import com.ralrazo.background.zoneLabel
import com.ralrazo.lightSandColors
import com.ralrazo.localBodyFontFamily
import com.ralrazo.localCalendarColors

import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * The background sync settings: a day diagram of the sync hours, the
 * frequency value and slider, the zone line, the hour boxes and, when
 * needed, a battery optimisation card.
 */
@Composable
fun BackgroundSyncControls(
    setting: BackgroundSyncSetting,
    batteryOptimisationOff: Boolean,
    onChange: (BackgroundSyncSetting) -> Unit,
    onTurnOffBatteryOptimisation: () -> Unit,
    modifier: Modifier = Modifier,
) {
    /* True once a frequency that needs battery optimisation off is (or
     * already was) chosen; never cleared again. */
    var batteryAsked by remember { mutableStateOf(setting.frequency.needsBatteryOptimisationOff) }

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        // The diagram and the hour boxes both edit the same hours field through copies of the same
        // setting, so a change in one appears in the other on the next composition.
        SyncDayDiagramCard(
            setting = setting,
            onHoursChange = { hours -> onChange(setting.copy(hours = hours)) },
        )
        Spacer(Modifier.height(14.dp))
        SyncValue("Sync ${setting.frequency.label}")
        // The slider sets the flag before it reports the change, so a later switch of battery
        // optimisation to off can show the confirmation card even if the user then picks a
        // frequency that doesn't need it.
        SyncFrequencySlider(
            frequency = setting.frequency,
            onChange = { topic ->
                if (topic.needsBatteryOptimisationOff) batteryAsked = true
                onChange(setting.copy(frequency = topic))
            },
        )
        SyncZoneLineText(
            setting = setting,
            batteryOptimisationOff = batteryOptimisationOff,
            modifier = Modifier.padding(top = 6.dp),
        )
        // The hour boxes take input only while the chosen frequency runs in the background.
        SyncHoursBoxes(
            hours = setting.hours,
            enabled = setting.frequency.runsInBackground,
            onChange = { hours -> onChange(setting.copy(hours = hours)) },
            modifier = Modifier.padding(top = 12.dp),
        )
        // This stays last, so any battery card appears below the hour boxes.
        BatteryCardFor(
            setting = setting,
            batteryOptimisationOff = batteryOptimisationOff,
            asked = batteryAsked,
            onTurnOff = onTurnOffBatteryOptimisation,
        )
    }
}

/**
 * Asks to turn battery optimisation off while the setting can't be used
 * with it on, and confirms it is off once a frequency needing that was
 * chosen. Otherwise shows nothing.
 */
@Composable
private fun BatteryCardFor(
    setting: BackgroundSyncSetting,
    batteryOptimisationOff: Boolean,
    asked: Boolean,
    onTurnOff: () -> Unit,
) {
    // Both cards share this spacing, so either one sits 12 dp under the hour boxes.
    val spaced = Modifier.padding(top = 12.dp)
    // The request card comes first. While mayBeChosen returns false for the current battery state,
    // it shows whatever the flag says. For example, with asked true and optimisation off, the
    // confirmation shows only if mayBeChosen(true) returns true.
    if (!setting.mayBeChosen(batteryOptimisationOff)) {
        BatteryOptimisationCard(
            onTurnOff = onTurnOff,
            modifier = spaced,
        )
    } else if (batteryOptimisationOff && asked) {
        BatteryOptimisationOffCard(modifier = spaced)
    }
}

/**
 * The chosen sync frequency in larger, bold type, on one line.
 */
@Composable
private fun SyncValue(text: String) {
    // maxLines 1 keeps a long frequency label from wrapping, which would push the slider down.
    Text(
        text = text,
        color = localCalendarColors.current.text,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = localBodyFontFamily.current,
        letterSpacing = 0.3.sp,
        lineHeight = 26.sp,
        maxLines = 1,
    )
}

/**
 * A dot in the frequency's zone colour, the zone label and the sync count.
 */
@Composable
private fun SyncZoneLineText(
    setting: BackgroundSyncSetting,
    batteryOptimisationOff: Boolean,
    modifier: Modifier = Modifier,
) {
    val colours = localCalendarColors.current
    val font = localBodyFontFamily.current
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An 8 dp square clipped to a circle, filled with the colour that the theme gives the
        // frequency's zone.
        Box(
            modifier = Modifier.size(8.dp).clip(CircleShape)
                .background(colours.zoneColour(setting.frequency.zone)),
        )
        // Weight 1 lets the zone label take the spare width, which pushes the count to the row's
        // right edge.
        Text(
            text = setting.zoneLabel(batteryOptimisationOff), modifier = Modifier.weight(1f),
            color = colours.muted,
            fontSize = 12.sp,
            fontFamily = font,
            letterSpacing = 0.5.sp,
            lineHeight = 18.sp,
        )
        Text(
            text = setting.countLabel(),
            color = colours.muted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = font,
            letterSpacing = 0.5.sp,
            lineHeight = 18.sp,
        )
    }
}

/**
 * The background is set to match the light sand theme supplied below.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun BackgroundSyncControls_Preview() {
    CompositionLocalProvider(localCalendarColors provides lightSandColors) {
        // The preview keeps the setting in its own state so the slider and hour boxes respond.
        // Battery optimisation stays on and the turn-off action does nothing, so only the request
        // card can appear.
        var setting by remember { mutableStateOf(BackgroundSyncSetting()) }
        BackgroundSyncControls(
            setting = setting,
            batteryOptimisationOff = false,
            onChange = { setting = it },
            onTurnOffBatteryOptimisation = {},
        )
    }
}
