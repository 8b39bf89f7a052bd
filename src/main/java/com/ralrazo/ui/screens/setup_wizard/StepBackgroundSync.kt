/*
 * Renders one setup-wizard step where the user picks a background sync setting and sees what gets
 * synced. The step holds no sync state of its own. The caller passes in the current setting and
 * the battery-optimisation flag, and each change goes back out through onChange. Both values feed
 * setting.mayBeChosen, and its result decides whether the closing note appears and whether
 * Continue is enabled. The two previews render the step with different frequencies and battery
 * flags.
 */
package com.ralrazo.ui.screens.setup_wizard

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.LightSandColors
import com.ralrazo.LocalCalendarColors
import com.ralrazo.background.BackgroundSyncSetting
import com.ralrazo.background.SyncedThing
import com.ralrazo.background.SyncFrequency
import com.ralrazo.ui.screens.backgroundsync.BackgroundSyncControls
import com.ralrazo.ui.screens.backgroundsync.WhatSyncsList
import com.ralrazo.ui.screens.setup_wizard.components.PrimaryButton
import com.ralrazo.ui.screens.setup_wizard.components.StepHeading
import org.jetbrains.compose.ui.tooling.preview.Preview

@Composable
fun StepBackgroundSync(
    colors: CalendarColors,
    inter: FontFamily,
    headerFont: FontFamily,
    setting: BackgroundSyncSetting,
    things: List<SyncedThing>,
    batteryOptimisationOff: Boolean,
    onChange: (BackgroundSyncSetting) -> Unit,
    onTurnOffBatteryOptimisation: () -> Unit,
    onContinue: () -> Unit,
    inlineButtons: Boolean = true,
    scrollState: ScrollState = rememberScrollState(),
) {
    // This is recomputed on each recomposition. When the caller applies an onChange update or
    // flips the battery flag, the note and the button follow without extra state.
    val canContinue = setting.mayBeChosen(batteryOptimisationOff)
    // Padding comes after verticalScroll, so it sits inside the scrolling content and scrolls with
    // it. Passing a scrollState lets the caller observe or keep the scroll position; otherwise one
    // is remembered here.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = 22.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        StepHeading(
            prefix = "Sync In The\n",
            underlined = "Background",
            suffix = "",
            colors = colors,
            headerFont = headerFont,
        )
        Spacer(Modifier.height(14.dp))

        // The controls get the same setting and callbacks as this step. Any edit they make only
        // takes effect once the caller passes a new setting back in.
        BackgroundSyncControls(
            setting = setting,
            batteryOptimisationOff = batteryOptimisationOff,
            onChange = onChange,
            onTurnOffBatteryOptimisation = onTurnOffBatteryOptimisation,
        )

        // What syncs in the background.
        WhatSyncsList(
            things = things,
            modifier = Modifier.padding(top = 14.dp),
        )
        // The note is shown under the same condition that enables Continue.
        if (canContinue) WhatSyncsNote(colors, inter)

        // When inlineButtons is false, no button is drawn and onContinue is never called from
        // here, so the caller must provide its own way to continue.
        if (inlineButtons) {
            PrimaryButton(
                label = "Continue",
                colors = colors,
                inter = inter,
                enabled = canContinue,
                onClick = onContinue,
            )
        }

        // This keeps a gap below the last item when the column is scrolled to its end.
        Spacer(Modifier.height(16.dp))
    }
}

/** A small note below the list of what syncs. */
@Composable
private fun WhatSyncsNote(colors: CalendarColors, inter: FontFamily) {
    // The text is muted and small so it reads as secondary to the list above it.
    Text(
        text = "It all syncs whenever you open Calendite too. " +
            "Alarms and notifications still arrive at any time.",
        modifier = Modifier.padding(top = 8.dp),
        color = colors.muted,
        fontSize = 12.sp,
        fontFamily = inter,
        letterSpacing = 0.5.sp,
        lineHeight = 18.sp,
    )
}

/**
 * This preview passes true for the battery flag with a frequency of 60.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5L)
@Composable
private fun StepBackgroundSync_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        StepBackgroundSync(
            colors = LightSandColors,
            inter = FontFamily.SansSerif,
            headerFont = FontFamily.Serif,
            setting = BackgroundSyncSetting(SyncFrequency(60)),
            things = listOf(SyncedThing.PhoneCalendar, SyncedThing.Notes, SyncedThing.Invites),
            batteryOptimisationOff = true,
            onChange = {},
            onTurnOffBatteryOptimisation = {},
            onContinue = {},
        )
    }
}

/**
 * This preview passes false for the battery flag and a frequency of 0, so the step renders under
 * the other inputs to mayBeChosen.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5L)
@Composable
private fun StepBackgroundSync_UnderAnHour_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        StepBackgroundSync(
            colors = LightSandColors,
            inter = FontFamily.SansSerif,
            headerFont = FontFamily.Serif,
            setting = BackgroundSyncSetting(SyncFrequency(0)),
            things = listOf(SyncedThing.PhoneCalendar),
            batteryOptimisationOff = false,
            onChange = {},
            onTurnOffBatteryOptimisation = {},
            onContinue = {},
        )
    }
}
