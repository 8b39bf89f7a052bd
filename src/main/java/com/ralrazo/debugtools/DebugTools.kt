package com.ralrazo.debugtools

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Holder for developer/debug-only tooling rendered in Settings.
 *
 * This object has no platform-specific imports, so the shared Settings screen can depend on it
 * without coupling to any platform implementation.
 */
object DebugTools {
    /**
     * Optional composable rows for Settings' Developer section. `null` when nothing has been
     * assigned.
     */
    var developerRows: (@Composable ColumnScope.() -> Unit)? = null
}
