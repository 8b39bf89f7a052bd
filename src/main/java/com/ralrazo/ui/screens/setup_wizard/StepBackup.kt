/*
 * Renders the wizard's backup step as one vertically scrolling column: a centered lock badge,
 * heading, subtitle, the shared backup mode chooser and an optional Continue button. The mode,
 * both password fields, the error text and its key all come from the caller, and edits go back
 * only through the callbacks, so nothing is stored here. A private preview renders the step with
 * the light sand palette.
 */
package com.ralrazo.ui.screens.setup_wizard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.ralrazo.CalendarColors
import com.ralrazo.LightSandColors
import com.ralrazo.LocalCalendarColors
import com.ralrazo.backup.BackupMode
import com.ralrazo.ui.screens.BackupModeChooser
import com.ralrazo.ui.screens.setup_wizard.components.PrimaryButton
import com.ralrazo.ui.screens.setup_wizard.components.StepHeading
import com.ralrazo.ui.screens.setup_wizard.components.StepSubtitle

import androidx.compose.runtime.CompositionLocalProvider
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Setup wizard step for choosing how encrypted database backups will be
 * handled, using [BackupModeChooser] to collect the mode and password.
 *
 * When [inlineButtons] is `false`, the Continue button is omitted.
 */
@Composable
fun StepBackup(
    colors: CalendarColors,
    inter: FontFamily,
    headerFont: FontFamily,
    selectedMode: BackupMode,
    onSelectMode: (BackupMode) -> Unit,
    password: String,
    confirmPassword: String,
    onPasswordChange: (String) -> Unit,
    onConfirmChange: (String) -> Unit,
    errorText: String?,
    onFinish: () -> Unit,
    inlineButtons: Boolean = true,
    scrollState: ScrollState = rememberScrollState(),
    errorKey: Int = 0,
) {
    // verticalScroll comes before padding, so the 22dp/8dp insets belong to the scrolled content
    // and scroll away with it rather than framing the viewport.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = 22.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        LockIcon(colors)
        // The newline in prefix breaks the heading after "Protect Your", with "Backups" as the
        // underlined part and an empty suffix.
        StepHeading(prefix = "Protect Your\n", underlined = "Backups", suffix = "", colors = colors, headerFont = headerFont)
        StepSubtitle("Choose how your encrypted database is backed up.", colors, inter)
        Spacer(Modifier.height(18.dp))
        BackupModeChooser(
            colors = colors,
            inter = inter,
            selectedMode = selectedMode,
            onSelectMode = onSelectMode,
            password = password,
            confirmPassword = confirmPassword,
            onPasswordChange = onPasswordChange,
            onConfirmChange = onConfirmChange,
            errorText = errorText,
            errorKey = errorKey,
        )
        // With inlineButtons false, nothing in this step calls onFinish, so the caller must
        // trigger it from its own control.
        if (inlineButtons) {
            PrimaryButton("Continue", colors, inter) { onFinish() }
        }
        // This trailing gap keeps the last element from sitting flush against the bottom edge when
        // scrolled to the end.
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * The full-width inner column centers the badge even though the parent column aligns its children
 * to Start.
 */
@Composable
private fun LockIcon(colors: CalendarColors) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 54dp circle around a 26dp icon leaves 14dp of tinted background on each side.
        Box(
            modifier = Modifier.size(54.dp).clip(CircleShape).background(colors.accentBg),
            contentAlignment = Alignment.Center,
        ) {
            // contentDescription is null, so accessibility services treat the icon as decorative
            // and the heading carries the meaning.
            Icon(Icons.Filled.Lock, contentDescription = null, modifier = Modifier.size(26.dp), tint = colors.accent)
        }
        Spacer(Modifier.height(14.dp))
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun StepBackup_Preview() {
    // The palette is provided through LocalCalendarColors as well as passed explicitly, so child
    // components that read the composition local see the same colors; inlineButtons, scrollState
    // and errorKey keep their defaults.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        // No font state — Preview uses FontFamily.Default,
        // which is fine for sanity-checking the visual layout.
        com.ralrazo.ui.screens.setup_wizard.StepBackup(
            colors = LightSandColors,
            inter = androidx.compose.ui.text.font.FontFamily.Default,
            headerFont = androidx.compose.ui.text.font.FontFamily.Default,
            selectedMode = BackupMode.Standard,
            onSelectMode = {},
            password = "",
            confirmPassword = "",
            onPasswordChange = {},
            onConfirmChange = {},
            errorText = null,
            onFinish = {},
        )
    }
}
