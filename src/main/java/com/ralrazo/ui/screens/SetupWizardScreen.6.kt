/*
 * Builds a setup screen that asks only for notification, alarm and overlay permissions and ends
 * the wizard through onDone. Grant states and request callbacks come from the caller and pass
 * straight to StepPermissions, so this screen holds no permission logic itself. A column stacks a
 * header, a weighted content area and a footer. One remembered flag decides whether Finish is
 * placed in the footer or inside the content.
 */
package com.ralrazo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import com.ralrazo.CalendarColors
import com.ralrazo.ui.screens.setup_wizard.StepPermissions
import com.ralrazo.ui.screens.setup_wizard.components.ContentEdgeShadow
import com.ralrazo.ui.screens.setup_wizard.components.FooterAction
import com.ralrazo.ui.screens.setup_wizard.components.SetupFooter
import com.ralrazo.ui.screens.setup_wizard.components.SetupHeader
import com.ralrazo.ui.screens.setup_wizard.components.SetupHelpTopic

/**
 * Every grant flag defaults to false and every request callback to a no-op, so a caller must
 * supply only colors, inter and onDone; headerFont is forwarded as the step's monoFont.
 */
@Composable private fun PermissionsOnlyPhase(
    colors: CalendarColors, inter: FontFamily,
    headerFont: FontFamily = FontFamily.Default,
    notificationsGranted: Boolean = false, alarmsGranted: Boolean = false, onRequestNotifications: () -> Unit = {}, onRequestAlarms: () -> Unit = {},
    onRequestOverlay: () -> Unit = {}, overlayGranted: Boolean = false,
    onDone: () -> Unit,
) {
    // The scroll state is remembered here and handed to StepPermissions, so the scroll position
    // survives recomposition.
    val permScroll = rememberScrollState()
    // This one flag feeds both showFinishInFooter and the footer's finishAction, so the two
    // placements of Finish stay in agreement.
    val permsOverflow by remember { mutableStateOf(false) }
    HelpLayer {
        Column(
            Modifier.fillMaxSize().background(colors.bg).statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            SetupHeader(1, colors, inter, 2)
            // weight(1f) gives this Box all the height left after the header and footer, which
            // keeps the footer pinned to the bottom.
            Box(Modifier.weight(1f)) {
                // The in-content Finish button is shown only while the content fits without overflowing.
                StepPermissions(
                    colors = colors, inter = inter, monoFont = headerFont,
                    notificationsGranted = notificationsGranted, alarmsGranted = alarmsGranted,
                    onRequestNotifications = onRequestNotifications, onRequestAlarms = onRequestAlarms,
                    onRequestOverlay = onRequestOverlay, overlayGranted = overlayGranted,
                    onFinish = onDone,
                    showFinishInFooter = permsOverflow, scrollState = permScroll,
                )
                // These are drawn after StepPermissions in the same Box, so they layer over the
                // content.
                ContentEdgeShadow(colors)
                SetupHelpTopic()
            }
            SetupFooter(
                step = 1,
                colors = colors,
                inter = inter,
                onBack = {},
                finishAction = if (permsOverflow) {
                    FooterAction(label = "Finish", onClick = onDone)
                } else {
                    null
                },
            )
        }
    }
}
