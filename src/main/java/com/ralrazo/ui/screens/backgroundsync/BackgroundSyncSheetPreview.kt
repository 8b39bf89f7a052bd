/*
 * Renders the background sync sheet body for a design-time preview, using a default setting,
 * batteryOptimisationOff set to false and no-op callbacks.
 */
package com.ralrazo.ui.screens.backgroundsync

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.ralrazo.background.BackgroundSyncSetting

@Composable
@Preview(showSystemUi = true)
internal fun BackgroundSyncSheetPreviewContent() {
    BackgroundSyncSheetBody(
        initial = BackgroundSyncSetting(),
        batteryOptimisationOff = false,
        onTurnOffBatteryOptimisation = {},
        onContinue = {}
    )
}
