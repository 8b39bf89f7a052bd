package com.ralrazo.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Folder picking is not supported on desktop; the launcher does nothing.
@Composable
fun rememberFolderPickerLauncher(onResult: (String) -> Unit): () -> Unit =
    remember { { } }

/**
 * Always false, since no folder can be picked here.
 */
val notesFolderPickedInApp: Boolean get() = false
