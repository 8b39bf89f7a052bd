package com.ralrazo

import androidx.compose.runtime.Composable

/**
 * Desktop actual of the expect declaration; enabled and onBack are ignored.
 */
@Composable
internal fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) {
    // Desktop has no system back, so there is nothing to handle.
}
