/*
 * Provides two preview composables for NotesSettingsContent. The first passes only the app-private
 * backend label. The second shows a vault backend and adds a folder name and a no-op
 * switch-to-app-private callback.
 */
package com.ralrazo.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

object `ComposableSingletons$NotesSettingsScreenKt` {
    internal val appPrivatePreview: @Composable () -> Unit = {
        NotesSettingsContent(
            backendLabel = "App private",
            onBack = remember { {} },
        )
    }

    internal val vaultPreview: @Composable () -> Unit = {
        NotesSettingsContent(
            backendLabel = "Vault",
            onBack = remember { {} },
            folder = "Markor",
            onUseAppPrivate = remember { {} },
        )
    }
}
