/*
 * Builds the About screen: a scrolling list of version, platform and language-model details, links
 * to the website, help, privacy and licences, and a feedback row, plus a hidden prompt for an
 * alpha code. AboutScreen owns the state and the side effects (opening links, switching tabs,
 * counting version taps), while AboutContent only draws what it is given and reports clicks
 * through callbacks, which lets the previews render it with fixed values. Repeated taps on the
 * version row can open AlphaCodeDialog, which hands the typed code to CalendarState.unlockAlpha
 * and stays open until that call succeeds or the user dismisses it. PinField is the dialog's
 * masked digit input.
 */
package com.ralrazo.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.calendite_wordmark

import com.ralrazo.CalendarColors
import com.ralrazo.CalendarState
import com.ralrazo.Tab
import com.ralrazo.localBodyFontFamily
import com.ralrazo.localCalendarColors
import com.ralrazo.localHeaderFontFamily
import com.ralrazo.lightSandColors
import com.ralrazo.about.CalenditeLinks
import com.ralrazo.feedback.Feedback
import com.ralrazo.ui.adaptive.Button
import com.ralrazo.ui.adaptive.OutlinedButton
import com.ralrazo.ui.components.HelpScreenTopic
import com.ralrazo.ui.components.MoreScreenHeader
import com.ralrazo.ui.components.SettingsListRow
import com.ralrazo.ui.components.SettingsListSection
import com.ralrazo.update.AppVersion
import com.ralrazo.update.rememberAppUpdater
import com.ralrazo.update.rememberInstalledLabel

import kotlin.time.Clock

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.ui.tooling.preview.Preview

// The alpha gate's hidden hatch: tap the version row this many times,
// each tap within the window of the last, and a prompt asks for the code.
private const val ALPHA_TAP_THRESHOLD = 10
/**
 * Worked example: taps 1,200 ms apart each extend the run, so the tenth one lands about 10.8 s
 * after the first; a single gap of 1,600 ms starts the count again at 1.
 */
private const val ALPHA_TAP_WINDOW_MS = 1_500L

/**
 * The About screen: version details, links and feedback. Back returns
 * to the More hub.
 */
@Composable
fun AboutScreen(state: CalendarState) {
    // The updater supplies the running version, the platform name and the model bundle version,
    // and the same values go into the fallback feedback mail link.
    val updater = rememberAppUpdater()
    val uriHandler = LocalUriHandler.current
    // Set when a link could not be opened; the feedback row then shows
    // the address instead.
    var openFailed by remember { mutableStateOf(false) }

    // Length of the current run of version-row taps, counted in onVersionTap.
    var alphaTapCount by remember { mutableStateOf(0) }
    // Epoch milliseconds of the previous tap. Starting at 0 makes the first tap fall outside the
    // window, so it always counts as 1.
    var alphaLastTapAt by remember { mutableStateOf(0L) }
    // True while AlphaCodeDialog is shown; cleared on dismiss or on a successful unlock.
    var alphaCodePrompt by remember { mutableStateOf(false) }

    // Any exception thrown by the platform URI handler is caught, so a missing browser or mail app
    // cannot crash the screen. The failure only sets openFailed, which nothing in this screen
    // resets.
    fun open(uri: String) {
        runCatching { uriHandler.openUri(uri) }
            .onFailure { openFailed = true }
    }

    // All colours and fonts are read from composition locals here, so AboutContent itself depends
    // on no ambient state except the locals that its child components read.
    AboutContent(
        colors = localCalendarColors.current,
        inter = localBodyFontFamily.current,
        headerFont = localHeaderFontFamily.current,
        version = updater.current,
        installedLabel = rememberInstalledLabel(updater),
        platformName = updater.platformName,
        modelBundleVersion = updater.modelBundleVersion,
        showFeedbackAddress = openFailed,
        onBack = { state.currentTab = Tab.More },
        onOpenLicences = { state.currentTab = Tab.Licences },
        onOpenHelp = {
            state.helpGuide = null
            state.currentTab = Tab.Help
        },
        onOpen = ::open,
        onSendFeedback = {
            if (Feedback.isAvailable) {
                // When the in-app feedback form is available it replaces the mail link entirely.
                state.currentTab = Tab.SendFeedback
            } else {
                // Otherwise a mailto link carrying the version, platform and model details is
                // opened; if that fails, the row switches to showing the address so the user can
                // write by hand.
                open(
                    CalenditeLinks.feedbackMailto(
                        updater.current,
                        updater.platformName,
                        updater.modelBundleVersion,
                    ),
                )
            }
        },
        onVersionTap = {
            val now = Clock.System.now().toEpochMilliseconds()
            alphaTapCount =
                if (now - alphaLastTapAt > ALPHA_TAP_WINDOW_MS) 1 else alphaTapCount + 1
            alphaLastTapAt = now
            if (alphaTapCount >= ALPHA_TAP_THRESHOLD) {
                // The count resets after reaching the threshold, so a second run of ten taps is
                // needed to raise the prompt again.
                alphaTapCount = 0
                // The prompt opens only while alpha is still locked; once unlocked, ten taps just
                // reset the count.
                alphaCodePrompt = !state.alphaUnlocked
            }
        },
    )

    // The dialog is drawn after the content so it sits on top; removing it from composition also
    // drops its remembered code and error text.
    if (alphaCodePrompt) {
        AlphaCodeDialog(
            onUnlock = { code ->
                val ok = state.unlockAlpha(code)
                if (ok) alphaCodePrompt = false
                ok
            },
            onDismiss = { alphaCodePrompt = false },
        )
    }
}

/**
 * Stateless rendering of the About list; every action leaves through a callback. onVersionTap
 * defaults to doing nothing, which is what the previews rely on.
 */
@Composable
internal fun AboutContent(
    colors: CalendarColors,
    inter: FontFamily,
    headerFont: FontFamily,
    version: AppVersion,
    installedLabel: String,
    platformName: String,
    modelBundleVersion: String?,
    showFeedbackAddress: Boolean,
    onBack: () -> Unit,
    onOpenLicences: () -> Unit,
    onOpenHelp: () -> Unit,
    onOpen: (String) -> Unit,
    onSendFeedback: () -> Unit,
    onVersionTap: () -> Unit = {},
) {
    // The column scrolls as a whole, so the bottom spacer below keeps the last rows reachable
    // above the navigation bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
    ) {
        // Marks this screen under the "screen.about" help topic.
        HelpScreenTopic("screen.about")
        MoreScreenHeader("About", onBack)
        Spacer(Modifier.height(24.dp))

        Wordmark(colors)
        Spacer(Modifier.height(20.dp))

        // What is running, and on what.
        SettingsListSection {
            // The label reads "Build" for developer builds and "Version" otherwise; only this row
            // reacts to taps for the alpha hatch.
            SettingsListRow(if (version.developerBuild) "Build" else "Version", inter, installedLabel, onClick = onVersionTap)
            SettingsListRow("Platform", inter, platformName)
            // The language model row is left out when no model bundle version is known.
            modelBundleVersion?.let {
                SettingsListRow("Language model", inter, it)
            }
        }

        Spacer(Modifier.height(16.dp))

        SettingsListSection {
            // These rows open external pages through onOpen, so a failure here also flips the
            // feedback row to the address.
            SettingsListRow("Website", inter, "calendarapp.example", onClick = {
                onOpen("https://calendarapp.example")
            })
            SettingsListRow("Help & documentation", inter, "How the app works, and how it differs", onClick = onOpenHelp)
            SettingsListRow("Privacy", inter, "What leaves your device", onClick = {
                onOpen("https://calendarapp.example/docs/privacy/what-leaves-your-device.html")
            })
        }

        Spacer(Modifier.height(16.dp))

        SettingsListSection {
            SettingsListRow(
                "Open source licences",
                inter,
                "The libraries this build ships",
                onClick = onOpenLicences,
            )
            // The subtitle shows the address only after some link failed to open; otherwise it
            // gives the plain prompt.
            SettingsListRow(
                "Send Feedback",
                inter,
                if (showFeedbackAddress) {
                    "feedback@calendarapp.example"
                } else {
                    "Tell us what is wrong, or missing"
                },
                onClick = onSendFeedback,
            )
        }

        Spacer(Modifier.height(24.dp))
        Text(
            "Made in the UK. Your calendar stays on your device.",
            color = colors.faint,
            fontSize = 12.sp,
            fontFamily = inter,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )

        // Room for the bottom navigation.
        Spacer(Modifier.height(120.dp))
    }
}

/**
 * Centres the tinted wordmark image on a rounded surface-coloured band across the full width.
 */
@Composable
private fun Wordmark(colors: CalendarColors) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.surface)
            .padding(vertical = 28.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The image is 200 dp wide and its contentDescription gives screen readers the name.
        Image(
            painter = painterResource(Res.drawable.calendite_wordmark),
            contentDescription = "Calendite",
            modifier = Modifier.width(200.dp),
            // Tinted to the theme's text colour.
            colorFilter = ColorFilter.tint(colors.text),
        )
    }
}

// ── Previews ────────────────────────────────────────────────────────────

/** The feedback row naming the address. */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun AboutScreen_Preview() {
    // Providing the light palette lets child components that read localCalendarColors match the
    // explicit colors argument.
    CompositionLocalProvider(localCalendarColors provides lightSandColors) {
        AboutContent(
            colors = lightSandColors,
            inter = localBodyFontFamily.current,
            headerFont = localHeaderFontFamily.current,
            version = AppVersion("0.10.4", 24),
            installedLabel = "0.10.4 (24)",
            platformName = "Android 16",
            modelBundleVersion = "1.5.0",
            showFeedbackAddress = true,
            onBack = {},
            onOpenLicences = {},
            onOpenHelp = {},
            onOpen = {},
            onSendFeedback = {},
        )
    }
}

/** The feedback row with the plain prompt instead of the address. */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun AboutScreen_NoMailApp_Preview() {
    // Identical to the previous preview except that showFeedbackAddress is false.
    CompositionLocalProvider(localCalendarColors provides lightSandColors) {
        AboutContent(
            colors = lightSandColors,
            inter = localBodyFontFamily.current,
            headerFont = localHeaderFontFamily.current,
            version = AppVersion("0.10.4", 24),
            installedLabel = "0.10.4 (24)",
            platformName = "Android 16",
            modelBundleVersion = "1.5.0",
            showFeedbackAddress = false,
            onBack = {},
            onOpenLicences = {},
            onOpenHelp = {},
            onOpen = {},
            onSendFeedback = {},
        )
    }
}

// ── Alpha code prompt ───────────────────────────────────────────────────

/**
 * The code prompt behind the version-tap hatch, in the app's own palette.
 */
@Composable
private fun AlphaCodeDialog(
    onUnlock: (String) -> Boolean,
    onDismiss: () -> Unit,
) {
    // Colours and font come from composition locals, so the dialog follows the same theme as the
    // screen behind it.
    val colors = localCalendarColors.current
    val inter = localBodyFontFamily.current

    // Both values live only as long as the dialog, so reopening it starts with an empty field and
    // no error.
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    // Tapping outside and pressing Cancel both call onDismiss, closing the prompt without
    // unlocking.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    if (!onUnlock(code)) {
                        // On a wrong code the dialog stays open, shows this message and empties
                        // the field for another try. A correct code needs nothing here, because
                        // the caller hides the dialog.
                        error = "That code is not right."
                        // Clearing the field makes the next attempt start from an empty field
                        // rather than from an edit of the rejected code.
                        code = ""
                    }
                },
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.accent,
                ),
            ) { Text("Unlock", color = colors.bg, fontFamily = inter) }
        },
        dismissButton = {
            OutlinedButton(onClick = onDismiss) { Text("Cancel", fontFamily = inter) }
        },
        title = {
            Text(
                "Enter Alpha Code",
                color = colors.text,
                fontWeight = FontWeight.Bold,
                fontFamily = inter,
            )
        },
        text = {
            Column {
                Text(
                    "Alpha builds are early versions for testing. Enter the " +
                        "code you were given to get them.",
                    color = colors.muted,
                    fontSize = 13.sp,
                    fontFamily = inter,
                )
                Spacer(Modifier.height(12.dp))
                // Any edit clears the error, so the message shows only until the user starts
                // typing again.
                PinField(
                    label = "Code",
                    value = code,
                    onValueChange = { code = it; error = null },
                    colors = colors,
                    inter = inter,
                )
                // The spacer and error text appear only while an error is set.
                error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        it,
                        color = colors.danger,
                        fontSize = 12.sp,
                        fontFamily = inter,
                    )
                }
            }
        },
    )
}

/**
 * A labelled single-line text field whose input is masked and limited to digits, styled with the
 * passed palette.
 */
@Composable
private fun PinField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    colors: CalendarColors,
    inter: FontFamily,
) {
    val fieldShape = RoundedCornerShape(10.dp)
    Column {
        Text(label, color = colors.muted, fontSize = 11.sp, fontFamily = inter)
        Spacer(Modifier.height(4.dp))
        // An edit that breaks either rule is dropped whole, not trimmed: pasting "12 34" leaves
        // the previous value unchanged. An empty string passes, because all() is true on no
        // characters, so deleting back to nothing works.
        BasicTextField(
            value = value,
            // Digits only, at most eight of them.
            onValueChange = { new ->
                if (new.length <= 8 && new.all { it.isDigit() }) onValueChange(new)
            },
            modifier = Modifier
                .fillMaxWidth()
                .clip(fieldShape)
                .background(colors.surface)
                .border(1.dp, colors.border, fieldShape)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            textStyle = TextStyle(
                color = colors.text,
                fontSize = 15.sp,
                fontFamily = inter,
            ),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            cursorBrush = SolidColor(colors.accent),
        )
    }
}
