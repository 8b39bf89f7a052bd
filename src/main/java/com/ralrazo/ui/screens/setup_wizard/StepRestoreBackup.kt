/*
 * Draws the setup-wizard screen that offers to restore a found backup, built from a scrolling
 * column, a card summarising the backup, a masked password field and an optional pair of action
 * buttons. It holds no state of its own: the password, error text and busy flag come in as
 * parameters, and every user action goes back out through the callbacks. The card's subtitle comes
 * from createdLabel, which turns the backup's epoch-millisecond timestamp into local time. A
 * preview at the end renders the screen with the light sand palette.
 */
package com.ralrazo.ui.screens.setup_wizard

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.LightSandColors
import com.ralrazo.LocalCalendarColors
import com.ralrazo.backup.RestorableBackup
import com.ralrazo.ui.components.FormField
import com.ralrazo.ui.screens.setup_wizard.components.PrimaryButton
import com.ralrazo.ui.screens.setup_wizard.components.SecondaryButton
import com.ralrazo.ui.screens.setup_wizard.components.StepHeading
import com.ralrazo.ui.screens.setup_wizard.components.StepSubtitle
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Setup wizard step shown when an existing backup has been found. Lets a new
 * install restore it instead of going through the rest of the wizard.
 *
 * Two paths:
 *  - **Restore** — the caller restores the backup using [password].
 *  - **Set up as new** — the caller continues with the new-install flow.
 *
 * Stateless: the parent holds the picked backup metadata, the password
 * the user has typed, and the (optional) error string from the last restore attempt.
 */
@Composable
fun StepRestoreBackup(
    colors: CalendarColors,
    inter: FontFamily,
    headerFont: FontFamily,
    backup: RestorableBackup,
    password: String,
    onPasswordChange: (String) -> Unit,
    errorText: String?,
    busy: Boolean,
    onRestore: () -> Unit,
    onSetUpAsNew: () -> Unit,
    /**
     * @param inlineButtons When `false`, the Restore / Set-up-as-new buttons are skipped.
     *   When `true`, they're rendered inline.
     */
    inlineButtons: Boolean = true,
    /**
     * Scroll state hoisted to the caller. Defaults to an internal rememberScrollState.
     */
    scrollState: ScrollState = rememberScrollState(),
) {
    // verticalScroll comes before padding, so the padding scrolls with the content instead of
    // staying fixed at the edges. The scrollState is remembered here unless the caller passes one
    // in, and passing one lets the caller read or drive the same scroll position.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = 22.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        RestoreIcon(colors)
        StepHeading("Welcome ", "Back", "", colors = colors, headerFont = headerFont)
        StepSubtitle(
            "This phone has a Calendite backup. Bring it across and skip the rest of setup. Just permissions to go.",
            colors = colors,
            inter = inter,
        )

        Spacer(Modifier.height(18.dp))

        FoundBackupCard(colors = colors, inter = inter, backup = backup)

        Spacer(Modifier.height(16.dp))

        // onSubmit is the same onRestore the Restore button uses, so the keyboard's submit action
        // starts a restore even when inlineButtons is false. The password content type lets an
        // autofill service offer a saved credential, which is what the hint text below refers to.
        FormField(
            label = "BACKUP PASSWORD",
            value = password,
            onValueChange = onPasswordChange,
            keyboardType = KeyboardType.Password,
            visualTransformation = PasswordVisualTransformation(),
            autofillContentType = ContentType.Password,
            onSubmit = onRestore,
        )

        // Only a null errorText hides the line. An empty string still renders an empty Text with
        // its 12dp top padding.
        if (errorText != null) {
            Text(
                errorText,
                modifier = Modifier.padding(top = 12.dp),
                color = ERROR_RED,
                fontFamily = inter,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
        }

        Text(
            "Your password manager may have saved this when the backup was made.",
            modifier = Modifier.padding(top = 12.dp),
            color = colors.muted,
            fontFamily = inter,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )

        // When inlineButtons is false, neither button is drawn, so the caller must offer its own
        // way to call onRestore and onSetUpAsNew. busy only swaps the Restore label. The click
        // handler stays attached, so the caller decides what a repeated tap does.
        if (inlineButtons) {
            PrimaryButton(
                label = if (busy) "Restoring…" else "Restore",
                colors = colors,
                inter = inter,
                onClick = onRestore,
            )
            SecondaryButton(
                text = "Set up as new",
                colors = colors,
                inter = inter,
                onClick = onSetUpAsNew,
            )
        }

        Text(
            "Setting up as new keeps the backup. You can restore it later from Backup & Restore.",
            modifier = Modifier.padding(top = 12.dp),
            color = colors.faint,
            fontFamily = inter,
            fontSize = 11.sp,
            lineHeight = 17.sp,
        )

        Spacer(Modifier.height(16.dp))
    }
}

@Composable
private fun FoundBackupCard(
    colors: CalendarColors,
    inter: FontFamily,
    backup: RestorableBackup,
) {
    // clip is applied before background, so the fill follows the 13dp rounded corners. Padding
    // comes after background, so it insets the content within the filled area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(13.dp))
            .background(colors.surface2)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(11.dp),
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(colors.accentBg),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.Lock,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = colors.accent,
            )
        }
        // weight(1f) gives the text column all the row width left after the 32dp icon and the 11dp
        // gap.
        Column(modifier = Modifier.weight(1f)) {
            // The title changes with the encrypted flag, but the lock icon beside it is drawn
            // either way.
            Text(
                if (backup.encrypted) "Encrypted backup" else "Backup",
                color = colors.text,
                fontFamily = inter,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                createdLabel(backup.createdAtEpochMillis),
                color = colors.muted,
                fontFamily = inter,
                fontSize = 11.5.sp,
            )
        }
    }
}

/**
 * A timestamp of zero or less is treated as unknown and gives a fixed fallback label instead of a
 * date. Otherwise the instant is converted in the device's current default time zone on every
 * call, so the same backup can show a different hour on a phone set to another zone.
 */
private fun createdLabel(epochMillis: Long): String {
    if (epochMillis <= 0L) return "Ready to restore"
    val tz = TimeZone.currentSystemDefault()
    val instant = kotlin.time.Instant.fromEpochMilliseconds(epochMillis)
    val local = instant.toLocalDateTime(tz)
    // The enum name is lowercased, its first letter capitalised, and the result cut to three
    // characters, so MARCH becomes march, then March, then Mar.
    val month = local.month.name.lowercase().replaceFirstChar { it.uppercase() }.take(3)
    // This local helper left-pads to two digits and is used only for the hour and minute, so 9 and
    // 5 print as 09:05. The day of the month is left unpadded.
    fun Int.pad(): String = toString().padStart(2, '0')
    return "Created ${local.dayOfMonth} $month ${local.year}, ${local.hour.pad()}:${local.minute.pad()}"
}

@Composable
private fun RestoreIcon(colors: CalendarColors) {
    // The outer column aligns its children to the start, so this full-width inner column is what
    // centres the icon horizontally. The trailing spacer separates the icon from the heading.
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(54.dp)
                .clip(CircleShape)
                .background(colors.accentBg),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.Lock,
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = colors.accent,
            )
        }
        Spacer(Modifier.height(14.dp))
    }
}

/**
 * Error text uses this fixed colour instead of a CalendarColors field, so it looks the same in
 * every palette.
 */
private val ERROR_RED = Color(0xFFB3261E)

/**
 * The preview passes LightSandColors as the colors argument and also provides it through
 * LocalCalendarColors. Anything that reads the composition local therefore sees the same palette
 * as the explicit parameter.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5L)
@Composable
private fun StepRestoreBackup_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        StepRestoreBackup(
            colors = LightSandColors,
            inter = FontFamily.SansSerif,
            headerFont = FontFamily.SansSerif,
            backup = RestorableBackup(
                createdAtEpochMillis = 1_735_689_600_000L,
                encrypted = true,
            ),
            password = "",
            onPasswordChange = {},
            errorText = null,
            busy = false,
            onRestore = {},
            onSetUpAsNew = {},
        )
    }
}
