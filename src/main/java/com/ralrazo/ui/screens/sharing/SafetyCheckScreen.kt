/*
 * Renders the human check of a pairing's safety numbers, choosing one of two layouts from the
 * SafetyCheckState it is given. SafetyCheckScreen hands everything to SafetyCheckScreenContent,
 * which reads the palette from LocalCalendarColors and stacks a heading, a lead sentence, a
 * weighted centre area and a bottom block of buttons. The screen keeps no state: each button is
 * given one of the caller's callbacks, so moving between Comparing and ConfirmingMismatch is up to
 * the caller. The previews wrap the content in a light or dark palette.
 */
package com.ralrazo.ui.screens.sharing

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalMonoFontFamily
import com.ralrazo.darkSandColors
import com.ralrazo.lightSandColors
import com.ralrazo.ui.adaptive.OutlinedButton
import com.ralrazo.ui.components.HelpScreenTopic
import com.ralrazo.ui.components.ScreenHeadingWithHelp
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * The human-verification step. Two states:
 *  - **Comparing**: both people check the six numbers match; "They Match" completes
 *    the pairing, "They Don't Match" flags it.
 *  - **Confirming a mismatch**: a neutral pause saying something seems wrong and
 *    nothing has been shared — "Start Again" / "Back to the Numbers" recover.
 *
 * [ownDevice] switches the lead text to the pairing-with-your-own-device wording.
 */
@Composable
fun SafetyCheckScreen(
    safetyNumbers: String,
    state: SafetyCheckState,
    onMatch: () -> Unit,
    onMismatch: () -> Unit,
    onStartAgain: () -> Unit,
    onBackToNumbers: () -> Unit,
    ownDevice: Boolean = false,
) {
    // All parameters are passed by name and unchanged, so both entry points behave the same for
    // the same arguments.
    SafetyCheckScreenContent(
        safetyNumbers = safetyNumbers, state = state,
        onMatch = onMatch, onMismatch = onMismatch,
        onStartAgain = onStartAgain, onBackToNumbers = onBackToNumbers,
        ownDevice = ownDevice,
    )
}

/**
 * Public and stateless, so it can be drawn with fixed arguments, as the previews below do; the
 * state chooses the layout and the callbacks are only wired to buttons.
 */
@Composable
fun SafetyCheckScreenContent(
    safetyNumbers: String,
    state: SafetyCheckState,
    onMatch: () -> Unit,
    onMismatch: () -> Unit,
    onStartAgain: () -> Unit,
    onBackToNumbers: () -> Unit,
    ownDevice: Boolean = false,
) {
    val colors = LocalCalendarColors.current
    // The background is applied before the insets and padding, so the fill covers the whole screen
    // while the content sits 24 dp and 26 dp inside the navigation bar inset.
    Column(
        modifier = Modifier
            .fillMaxSize().background(colors.bg).navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 26.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Both branches keep the same help topic and heading styling, so the help link and title
        // position don't jump when the state changes.
        when (state) {
            is SafetyCheckState.Comparing -> {
                HelpScreenTopic("screen.safety-check")
                ScreenHeadingWithHelp(modifier = Modifier.padding(bottom = 26.dp), contentAlignment = Alignment.TopCenter) {
                    Text("Check the Safety Numbers")
                }
                Spacer(Modifier.height(12.dp))
                // ownDevice only changes this sentence; the rest of the layout is the same either
                // way.
                SharingLead(
                    if (ownDevice) "This phone and your device should be showing the same six numbers."
                    else "Both phones should be showing the same six numbers."
                )

                // Inside a Column, weight(1f) gives this area all the height left after the
                // heading and the Actions block, which pushes the buttons to the bottom;
                // CentredArea then centres the numbers and note within that space.
                CentredArea(Modifier.weight(1f)) {
                    SafetyNumbers(safetyNumbers)
                    Spacer(Modifier.height(20.dp))
                    SharingNote(
                        Icons.Filled.Smartphone,
                        "Nothing is shared until you both tap They Match.",
                    )
                }
                // The primary match button comes first and the danger-styled decline button sits
                // below it.
                Actions {
                    SharingPrimaryButton("They Match", onMatch)
                    DeclineButton(onMismatch)
                }
            }

            is SafetyCheckState.ConfirmingMismatch -> {
                HelpScreenTopic("screen.safety-check")
                ScreenHeadingWithHelp(modifier = Modifier.padding(bottom = 26.dp), contentAlignment = Alignment.TopCenter) {
                    Text("They Don't Match")
                }
                Spacer(Modifier.height(12.dp))
                // This branch never reads safetyNumbers, so the numbers are not shown while a
                // mismatch is being confirmed.
                SharingLead("Something seems to have gone wrong. Nothing has been shared.")
                // The same weighted area is used here, so the buttons stay at the bottom in this
                // state too.
                CentredArea(Modifier.weight(1f)) {
                    // A neutral refresh mark in palette colours.
                    SharingOutcomeMark(Icons.Filled.Refresh, colors.muted, colors.surface, colors.border)
                }
                Actions {
                    SharingPrimaryButton("Start Again", onStartAgain)
                    SharingSecondaryButton("Back to the Numbers", onBackToNumbers)
                }
            }
        }
    }
}

/** Vertically centres a content block in the remaining space. */
@Composable
private fun CentredArea(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The caller's modifier comes first, so a weight passed in from the parent Column is kept, and
    // fillMaxWidth is then added to it.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}

/** Lays the screen's action buttons as a left-aligned column with even spacing. */
@Composable
private fun Actions(content: @Composable () -> Unit) {
    // spacedBy puts 9 dp only between consecutive buttons, with no gap before the first or after
    // the last.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

/**
 * Shows the number string as large monospaced groups in the accent colour.
 */
@Composable
private fun SafetyNumbers(safetyNumbers: String) {
    val colors = LocalCalendarColors.current
    Row(
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The split is on single spaces, so "482910 551273 094827" becomes three Text groups 16 dp
        // apart; a double space would add an empty group that still takes a 16 dp gap, and an
        // empty string gives one empty group.
        safetyNumbers.split(" ").forEach { group ->
            Text(
                text = group,
                color = colors.accent,
                fontSize = 44.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = LocalMonoFontFamily.current,
                letterSpacing = 3.sp,
            )
        }
    }
}

@Composable
private fun DeclineButton(onClick: () -> Unit) {
    // The danger colour is used for both the border and the label, which sets declining apart from
    // the primary button above it.
    val colors = LocalCalendarColors.current
    // Outlined in the danger colour.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth().height(48.dp),
        shape = RoundedCornerShape(11.dp),
        border = BorderStroke(1.dp, colors.danger),
    ) {
        Text(
            "They Don't Match", color = colors.danger,
            fontSize = 14.sp, fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}

// ─── Previews ──────────────────────────────────────────────────────────────────

@Preview
@Composable
private fun SafetyCheck_Light_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        // Arguments are positional here: numbers, state, then onMatch, onMismatch, onStartAgain
        // and onBackToNumbers as no-op lambdas, with ownDevice left false.
        SafetyCheckScreenContent("482910 551273 094827", SafetyCheckState.Comparing, {}, {}, {}, {})
    }
}

@Preview
@Composable
private fun SafetyCheck_Dark_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides darkSandColors) {
        // The same Comparing layout under the dark palette.
        SafetyCheckScreenContent("111111 222222 333333", SafetyCheckState.Comparing, {}, {}, {}, {})
    }
}

@Preview
@Composable
private fun SafetyCheck_Mismatch_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        // The numbers argument is required but unused in this state.
        SafetyCheckScreenContent("482910 551273 094827", SafetyCheckState.ConfirmingMismatch, {}, {}, {}, {})
    }
}
