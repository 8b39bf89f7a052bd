/*
 * Presents a background sync choice as a bottom sheet: the outer composable wraps the body in
 * AppBottomSheet and passes its callbacks through. The body keeps a local draft of the setting,
 * and edits from the controls change only that draft. The caller receives the draft through
 * onContinue only when Continue is tapped, while onDismiss carries no setting.
 */
package com.ralrazo.ui.screens.backgroundsync

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrazo.background.BackgroundSyncSetting
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.lightSandColors
import com.ralrazo.ui.screens.calendarsync.SheetHeading
import com.ralrazo.ui.screens.calendarsync.SyncSheetBody
import com.ralrazo.ui.screens.setup_wizard.components.PrimaryButton
import com.ralrazo.ui.sheets.AppBottomSheet
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Bottom sheet that lets the user pick a background sync setting and
 * confirm it with "Continue".
 */
@Composable
fun BackgroundSyncSheet(
    initial: BackgroundSyncSetting,
    batteryOptimisationOff: Boolean,
    onTurnOffBatteryOptimisation: () -> Unit,
    onContinue: (BackgroundSyncSetting) -> Unit,
    onDismiss: () -> Unit,
) {
    AppBottomSheet(onDismiss = onDismiss) {
        BackgroundSyncSheetBody(
            initial = initial,
            batteryOptimisationOff = batteryOptimisationOff,
            onTurnOffBatteryOptimisation = onTurnOffBatteryOptimisation,
            onContinue = onContinue,
        )
    }
}

@Composable
fun BackgroundSyncSheetBody(
    initial: BackgroundSyncSetting,
    batteryOptimisationOff: Boolean,
    onTurnOffBatteryOptimisation: () -> Unit,
    onContinue: (BackgroundSyncSetting) -> Unit,
) {
    // The draft is remembered from initial without a key, so a later change to initial does not
    // reset it while this body stays in composition.
    var draft by remember { mutableStateOf(initial) }
    SyncSheetBody {
        SheetHeading(
            eyebrow = "Background sync",
            title = "Sync In The Background",
        )
        Spacer(Modifier.height(12.dp))
        // Replacing the draft recomposes the controls and re-evaluates whether Continue is
        // enabled.
        BackgroundSyncControls(
            setting = draft,
            batteryOptimisationOff = batteryOptimisationOff,
            onChange = { draft = it },
            onTurnOffBatteryOptimisation = onTurnOffBatteryOptimisation,
        )
        val colors = LocalCalendarColors.current
        val bodyFont = LocalBodyFontFamily.current
        // Enabled state depends on the draft and batteryOptimisationOff together, and onClick
        // passes the current draft rather than initial.
        PrimaryButton(
            label = "Continue",
            colors = colors,
            inter = bodyFont,
            enabled = draft.mayBeChosen(batteryOptimisationOff),
            onClick = { onContinue(draft) },
        )
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun BackgroundSyncSheet_Preview() {
    // The preview supplies lightSandColors, so the LocalCalendarColors read in the body resolves
    // to that palette.
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        BackgroundSyncSheetPreviewContent()
    }
}
