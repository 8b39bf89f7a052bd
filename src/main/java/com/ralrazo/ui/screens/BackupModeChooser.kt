/*
 * Renders a backup-mode picker as a column of selectable cards. When the encrypted mode is chosen,
 * it also shows a pair of masked password fields and guidance text. All state is hoisted: the
 * caller owns the selected mode, both password strings, the error text and the error key, and
 * receives every change through callbacks. BackupModeChooser builds three BackupOptionCard rows,
 * each drawing a RadioDot and an optional badge. It places a single error string under the
 * password fields in encrypted mode, or under the cards otherwise.
 */
package com.ralrazo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.backup.BackupMode
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.FormField

/**
 * Reusable backup-mode selector: three tappable cards plus, for the encrypted mode, the
 * password / confirm fields. Each change of [errorKey] brings the password fields into view
 * while an error is shown.
 */
@Composable
fun BackupModeChooser(
    colors: CalendarColors,
    inter: FontFamily,
    selectedMode: BackupMode,
    onSelectMode: (BackupMode) -> Unit,
    password: String,
    confirmPassword: String,
    onPasswordChange: (String) -> Unit,
    onConfirmChange: (String) -> Unit,
    errorText: String?,
    modifier: Modifier = Modifier,
    errorKey: Int = 0,
) {
    // The requester is remembered so that one instance persists across recompositions. It is only
    // attached to a layout node while the encrypted mode is selected.
    val passwordFocusRequester = remember { BringIntoViewRequester() }
    // The effect is keyed only on errorKey, so a new errorText alone does not rerun it. The caller
    // must change the key, for example from 0 to 1, to scroll again. The effect checks errorText
    // from the composition that launched it.
    LaunchedEffect(errorKey) {
        if (errorText != null) passwordFocusRequester.bringIntoView()
    }
    Column(modifier = modifier.fillMaxWidth()) {
        BackupOptionCard(
            title = "No Backup",
            description = "Your database stays only on this device.",
            selected = selectedMode == BackupMode.NoBackup,
            colors = colors, inter = inter,
            onClick = { onSelectMode(BackupMode.NoBackup) },
        )
        BackupOptionCard(
            title = "Encrypted Backup",
            description = "Protected by your own password. Even if your phone's backup is hacked, your calendar is still protected.",
            selected = selectedMode == BackupMode.Encrypted,
            colors = colors, inter = inter,
            onClick = { onSelectMode(BackupMode.Encrypted) },
            badge = Badge("Recommended", colors.accent),
        )
        BackupOptionCard(
            title = "Standard Backup",
            description = "Relies on Android's own backup protection, with no password only you know.",
            selected = selectedMode == BackupMode.Standard,
            colors = colors, inter = inter,
            onClick = { onSelectMode(BackupMode.Standard) },
            badge = Badge("Not Recommended", colors.muted),
        )

        if (selectedMode == BackupMode.Encrypted) {
            // Mark the password field when it is blank, otherwise the confirm field.
            val missingPassword = errorText != null && password.isBlank()
            // Both flags require an error, and they are mutually exclusive. A blank password marks
            // only the first field. A password such as "abc" marks only the confirm field,
            // whatever the error message actually says.
            val mismatch = errorText != null && !missingPassword
            Spacer(Modifier.height(16.dp))
            // The bring-into-view target wraps both fields and the error line, so scrolling
            // reveals the message together with the inputs.
            Column(modifier = Modifier.bringIntoViewRequester(passwordFocusRequester)) {
                // Both fields declare the new-password autofill type, so a password manager can
                // offer to generate or save the value.
                FormField(
                    "BACKUP PASSWORD", password, onPasswordChange,
                    keyboardType = KeyboardType.Password,
                    visualTransformation = PasswordVisualTransformation(),
                    autofillContentType = ContentType.NewPassword,
                    isError = missingPassword,
                )
                Spacer(Modifier.height(12.dp))
                FormField(
                    "CONFIRM PASSWORD", confirmPassword, onConfirmChange,
                    keyboardType = KeyboardType.Password,
                    visualTransformation = PasswordVisualTransformation(),
                    autofillContentType = ContentType.NewPassword,
                    isError = mismatch,
                )
                // The error is drawn inside the requester's column, so it is part of the area
                // scrolled into view.
                if (errorText != null) BackupError(errorText, colors, inter)
            }
            Text(
                "Your backup password is not stored in your backup. Your password manager may offer to save it for recovery on another device.",
                modifier = Modifier.padding(top = 12.dp),
                color = colors.muted, fontSize = 12.sp, fontFamily = inter, lineHeight = 18.sp,
            )
            Text(
                "Required to restore your backup on a new device. If you lose it, the encrypted backup cannot be recovered.",
                modifier = Modifier.padding(top = 12.dp),
                color = colors.muted, fontSize = 12.sp, fontFamily = inter, lineHeight = 18.sp,
            )
        }
        // Show the error for the non-encrypted cases too (the encrypted case is rendered above).
        if (errorText != null && selectedMode != BackupMode.Encrypted) {
            // This branch and the one inside the encrypted block are exclusive on selectedMode. As
            // a result, a non-null errorText is rendered exactly once.
            BackupError(errorText, colors, inter)
        }
    }
}

/**
 * Shows an error line in the danger colour, 8dp below whatever precedes it.
 */
@Composable
private fun BackupError(text: String, colors: CalendarColors, inter: FontFamily) {
    Text(
        text,
        modifier = Modifier.padding(top = 8.dp),
        color = colors.danger, fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = inter,
    )
}

@Composable
private fun BackupOptionCard(
    title: String,
    description: String,
    selected: Boolean,
    colors: CalendarColors,
    inter: FontFamily,
    onClick: () -> Unit,
    badge: Badge? = null,
) {
    val shape = RoundedCornerShape(12.dp)
    // A selected card gets the accent colour for a 2dp border and an accentBg fill. An unselected
    // card gets the plain border colour at 1dp and a surface2 fill.
    val border = if (selected) colors.accent else colors.border
    // Modifier order matters here. The 10dp top gap sits outside the card. Clipping before the
    // background keeps the fill inside the rounded corners. Placing clickable before the inner
    // 14dp padding makes the whole card face tappable, including its padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .clip(shape)
            .background(if (selected) colors.accentBg else colors.surface2)
            .border(if (selected) 2.dp else 1.dp, border, shape)
            .clickable(onClick = onClick)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        RadioDot(selected = selected, colors = colors)
        // The weight gives the text column all the width left after the dot and spacing, so long
        // descriptions wrap instead of overflowing.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(title, color = colors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter)
                // The badge is optional. The No Backup card passes none, so its title row holds
                // only the title.
                badge?.let {
                    Text(
                        it.label, color = it.color,
                        fontSize = 10.sp, fontWeight = FontWeight.Medium, fontFamily = inter,
                        letterSpacing = 0.4.sp,
                    )
                }
            }
            Text(
                description,
                modifier = Modifier.padding(top = 4.dp),
                color = colors.muted, fontSize = 12.sp, fontFamily = inter, lineHeight = 17.sp,
            )
        }
    }
}

@Composable
private fun RadioDot(selected: Boolean, colors: CalendarColors) {
    // Draws a 20dp ring in the accent colour when selected, or the border colour otherwise. A
    // selected dot also gets a 10dp filled accent centre.
    Box(
        modifier = Modifier
            .padding(top = 2.dp)
            .size(20.dp)
            .clip(CircleShape)
            .border(2.dp, if (selected) colors.accent else colors.border, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) {
            Box(Modifier.size(10.dp).clip(CircleShape).background(colors.accent))
        }
    }
}
