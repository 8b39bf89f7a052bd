/*
 * Shows the confirmation after pairing finishes, with wording that depends on whether the link was
 * to the user's own device or to a partner. PairingCompleteScreen hands its arguments unchanged to
 * PairingCompleteScreenContent. That function reads its palette from LocalCalendarColors, so a
 * provider must sit above it. The previews supply the light and dark sand palettes this way.
 */
package com.ralrazo.ui.screens.sharing

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.darkSandColors
import com.ralrazo.lightSandColors
import org.jetbrains.compose.ui.tooling.preview.Preview

@Composable
fun PairingCompleteScreen(
    partnerName: String,
    ownDevice: Boolean,
    onDone: () -> Unit,
) {
    // A thin wrapper that keeps no state, so previews can call the content function with the same
    // arguments.
    PairingCompleteScreenContent(partnerName, ownDevice, onDone)
}

@Composable
fun PairingCompleteScreenContent(
    partnerName: String,
    ownDevice: Boolean,
    onDone: () -> Unit,
) {
    // The palette supplies the background (bg) and the accent and accentBg colors used for the
    // check mark.
    val c = LocalCalendarColors.current

    // No auto-dismiss: the screen stays until the user taps Done.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.bg)
            .navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 26.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // partnerName is ignored when ownDevice is true. For example, ("Sam", true) shows "Device
        // Linked", while ("Sam", false) shows "You and Sam Are Sharing".
        SharingTitle(
            if (ownDevice) "Device Linked" else "You and $partnerName Are Sharing",
        )
        Spacer(Modifier.height(12.dp))
        SharingLead(
            if (ownDevice) {
                "Your calendar will appear on it shortly. Anything you change there comes back to this phone."
            } else {
                "Their events will appear on your calendar shortly, and yours on theirs."
            },
        )

        // weight(1f) gives this column all the height left between the lead text and the button.
        // Arrangement.Center then centers the mark and note inside it, which keeps the button at
        // the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The accent color serves as both tint and border, drawn over accentBg.
            SharingOutcomeMark(
                icon = Icons.Filled.Check,
                tint = c.accent,
                background = c.accentBg,
                border = c.accent,
            )

            // The note follows the same ownDevice choice as the title: an Info icon for an own
            // device, and a Lock icon with the partner's name otherwise.
            if (ownDevice) {
                SharingNote(
                    icon = Icons.Filled.Info,
                    text = "You can see it, lock it or unlink it under Linked Devices.",
                )
            } else {
                SharingNote(
                    icon = Icons.Filled.Lock,
                    text = "Any event you would rather keep private can be hidden. $partnerName will only see that you are busy.",
                )
            }
        }

        // Because it follows the weighted column, the button sits at the bottom, inside the
        // navigation bar and outer padding.
        SharingPrimaryButton(label = "Done", onClick = onDone)
    }
}

@Preview
@Composable
private fun PairingComplete_Light_Preview() {
    CompositionLocalProvider(
        LocalCalendarColors provides lightSandColors,
    ) {
        // The previews differ only in palette or ownDevice.
        PairingCompleteScreenContent(partnerName = "Sam", ownDevice = false, onDone = {})
    }
}

@Preview
@Composable
private fun PairingComplete_Dark_Preview() {
    CompositionLocalProvider(
        LocalCalendarColors provides darkSandColors,
    ) {
        PairingCompleteScreenContent(partnerName = "Sam", ownDevice = false, onDone = {})
    }
}

@Preview
@Composable
private fun PairingComplete_OwnDevice_Preview() {
    CompositionLocalProvider(
        LocalCalendarColors provides lightSandColors,
    ) {
        // This is the only preview that renders the own-device wording.
        PairingCompleteScreenContent(partnerName = "Sam", ownDevice = true, onDone = {})
    }
}
