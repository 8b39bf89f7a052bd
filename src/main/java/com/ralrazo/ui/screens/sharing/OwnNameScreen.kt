/*
 * Renders a sharing step where the user types the name to show on another person's phone, then
 * continues or skips. The screen holds no state: the caller owns the name text and gets each edit
 * through onNameChange. Both the Continue button and the keyboard's done action need a non-blank
 * name before they call onContinue. Colors are read from LocalCalendarColors, so a provider must
 * supply them, as the previews do.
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
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.DarkSandColors
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.components.HelpScreenTopic
import com.ralrazo.ui.components.ScreenHeadingWithHelp

import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * The lead text is shown above the field through SharingLead. Not Now calls onNotNow whatever the
 * name holds.
 */
@Composable
fun OwnNameScreen(
    name: String,
    lead: String,
    onNameChange: (String) -> Unit,
    onContinue: () -> Unit,
    onNotNow: () -> Unit,
) {
    val c = LocalCalendarColors.current
    Column(
        Modifier
            .fillMaxSize()
            .background(c.bg)
            .navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 26.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        HelpScreenTopic("screen.name-partner")
        ScreenHeadingWithHelp(modifier = Modifier.padding(top = 26.dp), contentAlignment = Alignment.TopCenter) {
            Text("To show as on their phone")
        }
        Spacer(Modifier.height(12.dp))
        SharingLead(lead)
        // weight(1f) gives this inner column all the height left between the heading and the
        // buttons. This keeps the field centred vertically while the buttons stay at the bottom.
        Column(
            Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            NameField(
                name = name,
                onNameChange = onNameChange,
                onDone = { if (name.isNotBlank()) onContinue() },
                placeholder = "Your name",
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "Anyone can still call you something else on their own phone.",
                fontSize = 11.5.sp,
                lineHeight = 16.sp,
                color = c.muted,
                textAlign = TextAlign.Center,
                fontFamily = LocalBodyFontFamily.current,
            )
            Spacer(Modifier.height(16.dp))
            SharingNote(Icons.Filled.Lock, "Sent end to end encrypted. We never see it.")
        }
        // The name is not trimmed here, so a value like " Sam" enables Continue as it stands.
        SharingPrimaryButton("Continue", onClick = onContinue, enabled = name.isNotBlank())
        Spacer(Modifier.height(10.dp))
        SharingSecondaryButton("Not Now", onClick = onNotNow)
    }
}

/**
 * The two previews cover an empty name with light colors, where Continue is disabled, and a filled
 * name with dark colors.
 */
@Preview
@Composable private fun OwnName_Empty_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        OwnNameScreen("", "Almost there!", onNameChange = {}, onContinue = {}, onNotNow = {})
    }
}
@Preview
@Composable private fun OwnName_Joining_Dark_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides DarkSandColors) {
        OwnNameScreen("Sam", "Alex can see you've accepted. Pick a name.", onNameChange = {}, onContinue = {}, onNotNow = {})
    }
}
