/*
 * Renders a full-screen dead end saying calendar sharing cannot run on this device, with one
 * button that hands control back through onBack.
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
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ralrazo.LocalCalendarColors

@Composable
fun SharingUnavailableScreen(onBack: () -> Unit) {
    val colors = LocalCalendarColors.current

    // The background is applied before the navigation-bar inset and padding, so its color fills
    // behind the system bar while the content sits above it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 26.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        SharingTitle("Sharing Is Not Available Here")
        Spacer(Modifier.height(12.dp))
        SharingLead("Calendar sharing needs a connection this device cannot make.")

        // weight(1f) gives this column all height left after the title, lead and button, centering
        // the mark and note in that gap and pushing the button to the bottom.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            SharingOutcomeMark(Icons.Filled.CloudOff, colors.muted, colors.surface, colors.border)
            SharingNote(
                Icons.Filled.CloudOff,
                "There is nothing to set up here. You can still share between two phones."
            )
        }

        // The button only invokes onBack, so the caller decides where going back leads.
        SharingPrimaryButton("Go Back", onBack)
    }
}
