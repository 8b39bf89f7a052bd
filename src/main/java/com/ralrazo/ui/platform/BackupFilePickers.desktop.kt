package com.ralrazo.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// No backup file dialogs on desktop: every request reports no file.
@Composable
fun rememberBackupFileSaver(onResult: (String?) -> Unit): (String) -> Unit =
    remember(onResult) { { onResult(null) } }

/**
 * Keyed on onResult so a new callback gets a new launcher that reports null.
 */
@Composable
fun rememberBackupFileOpener(onResult: (String?) -> Unit): () -> Unit =
    remember(onResult) { { onResult(null) } }
