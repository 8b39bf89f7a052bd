/*
 * Supplies a preview lambda that draws the action chooser on the light sand background, with an
 * OpenApp action already passed in as the current choice.
 */
package com.ralrazo.alertaction

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.ralrazo.lightSandColors
import com.ralrazo.models.AlertAction
import com.ralrazo.models.LaunchApp

internal object ComposableSingletons_ChooseActionSheetKt {
    // Preview content for [ChooseActionContent] with an app-launch action selected.
    val openAppPreview: @Composable () -> Unit = {
        Column(modifier = Modifier.background(lightSandColors.bg)) {
            // Every callback is a no-op, so tapping Open app, Phone call or Cancel leaves the
            // preview exactly as shown.
            ChooseActionContent(
                current = AlertAction.OpenApp(
                    LaunchApp("com.example.pharmacy", "Pharmacy")
                ),
                contextLine = "Call Mum · Alarm",
                onOpenApp = {},
                onPhoneCall = {},
                onCancel = {}
            )
        }
    }
}
