@file:Suppress("unused")

package com.ralrazo.ui.components

import androidx.compose.runtime.Composable

/**
 * Holds one shared preview lambda; its source name and time text are fixed literal strings.
 */
internal object `ComposableSingletons$CopyConflictNoticeKt` {

    // Preview content: a waiting line for a fixed source and time with a no-op callback.
    internal val waitingLinePreview: @Composable () -> Unit = {
        ConflictWaitingLine(
            "Outlook",
            "Now 12:15 – 13:15 there",
            {}
        )
    }
}
