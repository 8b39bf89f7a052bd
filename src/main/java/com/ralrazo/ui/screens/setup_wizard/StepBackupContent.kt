/*
 * Holds a composable lambda that renders the backup step with fixed inputs: light sand colors,
 * default and serif fonts, Encrypted mode preselected, empty passwords and no error.
 */
package com.ralrazo.ui.screens.setup_wizard

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import com.ralrazo.backup.BackupMode
import com.ralrazo.lightSandColors

/**
 * Every callback is empty and the values are constant, so taps and typing change nothing on
 * screen.
 */
val StepBackupContent: @Composable () -> Unit = {
    StepBackup(
        colors = lightSandColors,
        inter = FontFamily.Default,
        headerFont = FontFamily.Serif,
        selectedMode = BackupMode.Encrypted,
        onSelectMode = {},
        password = "",
        confirmPassword = "",
        onPasswordChange = {},
        onConfirmChange = {},
        errorText = null,
        onFinish = {},
    )
}
