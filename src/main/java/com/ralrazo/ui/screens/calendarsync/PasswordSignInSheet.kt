/*
 * Shows a bottom sheet that collects an account address, password, sync direction and, after
 * discovery fails, a server address, then hands them to the caller. The caller owns the sign-in
 * attempt: it passes in `busy` and the last `failure`, and gets the entered values back through
 * `onSignIn`. The `failure` value decides whether the server field appears and which hint
 * `SignInHelp` shows. The form values live in local remembered state and are only sent when Sign
 * In is tapped, the sheet is not busy, and both the address and password are non-blank. Two
 * previews render the Apple variant, one with no failure and one after ServerNotFound.
 */
package com.ralrazo.ui.screens.calendarsync

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.calendarsync.CalendarProvider
import com.ralrazo.calendarsync.SignInOutcome
import com.ralrazo.calendarsync.SyncDirection
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.components.FormField
import com.ralrazo.ui.components.inputs.SegmentedPill
import com.ralrazo.ui.screens.setup_wizard.components.PrimaryButton
import com.ralrazo.ui.screens.setup_wizard.components.SecondaryButton
import com.ralrazo.ui.sheets.AppBottomSheet
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * The password entry point of the connect flow.
 *
 * Asks for an address and password (an app-specific password for Apple),
 * the sync direction, and a server address once discovery has failed.
 */
@Composable
fun PasswordSignInSheet(
    provider: CalendarProvider,
    failure: SignInOutcome?,
    busy: Boolean,
    onSignIn: (SyncDirection, Boolean, String, String, String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // Plain `remember` keeps these values across recompositions but not once the sheet leaves
    // composition, so reopening the sheet starts again from One Way, checked, and empty fields.
    var direction by remember { mutableStateOf(SyncDirection.OneWay) }
    // This value is kept and sent even when the direction is One Way. For example, picking Both
    // Ways, unchecking, then returning to One Way calls `onSignIn` with (OneWay, false, …).
    var addNewEvents by remember { mutableStateOf(true) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // The typed server address survives while the field is hidden. It is only forwarded when
    // `needsServer` is true, so text entered after a ServerNotFound is dropped if a later failure
    // has a different outcome.
    var serverUrl by remember { mutableStateOf("") }

    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current

    // Disclosed only when no calendar server could be found for the address.
    val needsServer = failure == SignInOutcome.ServerNotFound

    AppBottomSheet(onDismiss = onDismiss, helpTopic = "sync.connect") {
        SyncSheetBody {
            SheetHeading(eyebrow = "CONNECT", title = "Sign In to ${provider.label}", centred = true)

            Text(
                text = signInBlurb(provider),
                fontFamily = inter, fontSize = 13.5.sp, lineHeight = 21.sp,
                color = colors.muted,
                modifier = Modifier.padding(bottom = 18.dp),
            )

            FormField(
                label = if (provider == CalendarProvider.Apple) "APPLE ACCOUNT" else "EMAIL ADDRESS",
                value = email, onValueChange = { email = it },
                placeholder = if (provider == CalendarProvider.Apple) "you@icloud.com" else "you@example.com",
                keyboardType = KeyboardType.Email,
                autofillContentType = ContentType.Username,
            )
            Spacer(Modifier.height(12.dp))
            FormField(
                label = if (provider == CalendarProvider.Apple) "APP-SPECIFIC PASSWORD" else "PASSWORD",
                value = password, onValueChange = { password = it },
                keyboardType = KeyboardType.Password,
                visualTransformation = PasswordVisualTransformation(),
                autofillContentType = ContentType.Password,
            )

            // Only an enter transition is given, so hiding the field uses AnimatedVisibility's
            // default exit.
            AnimatedVisibility(
                visible = needsServer,
                enter = expandVertically() + fadeIn(),
            ) {
                Column(Modifier.padding(top = 12.dp)) {
                    FormField(
                        label = "SERVER ADDRESS",
                        value = serverUrl, onValueChange = { serverUrl = it },
                        placeholder = "https://cloud.example.com/remote.php/dav",
                        keyboardType = KeyboardType.Uri,
                    )
                }
            }

            SignInHelp(provider = provider, failure = failure)

            Spacer(Modifier.height(18.dp))
            SyncSectionLabel("Sync direction")
            // Index 1 maps to BothWays and any other index maps to OneWay. The sub-labels follow
            // the same order as the options.
            SegmentedPill(
                options = listOf("One Way", "Both Ways"),
                selectedIndex = if (direction == SyncDirection.BothWays) 1 else 0,
                onSelectionChange = { direction = if (it == 1) SyncDirection.BothWays else SyncDirection.OneWay },
                modifier = Modifier.fillMaxWidth().helpTopic("sync.direction"),
                subLabels = listOf(
                    "Events created in Calendite stay in Calendite",
                    "Events created in Calendite sync to ${provider.label}",
                ),
            )

            SyncHint(text = "Either way, events already in ${provider.label} come into Calendite.")

            // The checkbox is only composed for Both Ways. Its state still lives in `addNewEvents`
            // above, so a choice made here is remembered across direction toggles.
            if (direction == SyncDirection.BothWays) {
                AddNewEventsCheck(
                    checked = addNewEvents,
                    onChange = { addNewEvents = it },
                    modifier = Modifier.padding(top = 12.dp),
                )
            }

            // While `busy` is true the label changes, and the guard below turns taps into no-ops,
            // so a second attempt cannot start while one is running.
            PrimaryButton(if (busy) "Signing In…" else "Sign In", colors, inter) {
                // `isNotBlank` rejects whitespace-only input, but the values are passed on
                // untrimmed. The server address has no check, so an empty field is sent as ""
                // whenever `needsServer` is true.
                if (!busy && email.isNotBlank() && password.isNotBlank()) {
                    // The arguments follow the callback's declared order: direction,
                    // add-new-events flag, address, password, then the server address or null.
                    onSignIn(
                        direction,
                        addNewEvents,
                        email,
                        password,
                        if (needsServer) serverUrl else null,
                    )
                }
            }
            // Cancel calls the same `onDismiss` as dismissing the sheet, so nothing entered is
            // reported back.
            SecondaryButton("Cancel", colors, inter, onDismiss)
        }
    }
}

/**
 * One paragraph under the title, saying what the flow is going to ask for.
 */
private fun signInBlurb(provider: CalendarProvider): String =
    if (provider == CalendarProvider.Apple) {
        "Apple doesn't offer a sign-in button for calendars, so this needs an app-specific password. That " +
            "is a one-off password you create for Calendite and can revoke on its own."
    } else {
        "Your address and password go to your calendar server and nowhere else. Calendite keeps the " +
            "password in this device's keystore."
    }

/**
 * The contextual line beneath the fields.
 *
 * After a failed attempt it shows the reason in the danger colour. Otherwise,
 * for Apple, it points to where app-specific passwords are created.
 */
@Composable
internal fun SignInHelp(provider: CalendarProvider, failure: SignInOutcome?) {
    val colors = LocalCalendarColors.current

    // Branch order matters: the Apple-specific WrongPassword case must come before the general
    // one, or it would never match. The Apple hint with no error is reached when `failure` is null
    // or matches no earlier branch. A non-Apple provider with no matching failure hits `else`,
    // which returns before anything is drawn.
    val (text, isError) = when {
        failure == SignInOutcome.WrongPassword && provider == CalendarProvider.Apple ->
            "That wasn't accepted. Apple needs an app-specific password, not your Apple password. " +
                "Create one at appleid.apple.com under Sign-In and Security." to true
        failure == SignInOutcome.WrongPassword ->
            "That address and password weren't accepted." to true
        failure == SignInOutcome.ServerNotFound ->
            "Couldn't find a calendar server for that address. If you know it, enter it above." to true
        // The `is` check smart-casts `failure`, so the failure's own `reason` text is shown as the
        // error.
        failure is SignInOutcome.Failed ->
            failure.reason to true
        provider == CalendarProvider.Apple ->
            "Create one at appleid.apple.com → Sign-In and Security → App-Specific Passwords." to false
        else -> return
    }

    // A null colour leaves `SyncHint` to use its own default, so only failures use the danger
    // colour.
    SyncHint(text = text, colour = if (isError) colors.danger else null)
}

/**
 * Previews supply `LightSandColors` because the sheet and `SignInHelp` read `LocalCalendarColors`.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5L)
@Composable
private fun PasswordSignInSheet_Apple_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        PasswordSignInSheet(
            provider = CalendarProvider.Apple,
            failure = null,
            busy = false,
            onSignIn = { _, _, _, _, _ -> },
            onDismiss = {},
        )
    }
}

/**
 * With ServerNotFound, this preview shows the server field already disclosed and the not-found
 * hint in the danger colour.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5L)
@Composable
private fun PasswordSignInSheet_ServerNotFound_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        PasswordSignInSheet(
            provider = CalendarProvider.Apple,
            failure = SignInOutcome.ServerNotFound,
            busy = false,
            onSignIn = { _, _, _, _, _ -> },
            onDismiss = {},
        )
    }
}
