package com.ralrazo.ui.screens.setup_wizard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontFamily
import com.ralrazo.backup.RestorableBackup
import com.ralrazo.lightSandColors

// Sample restore step with a found backup and no-op callbacks.
internal val stepRestoreBackupPreview: @Composable () -> Unit = {
    StepRestoreBackup(
        lightSandColors,
        FontFamily.Default,
        FontFamily.Serif,
        RestorableBackup(true, 1786000000000L),
        "",
        remember { { _: String -> } },
        null,
        false,
        remember { {} },
        remember { {} }
    )
}
