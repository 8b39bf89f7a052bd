/*
 * Holds a preview lambda that renders UndoToast with a sample message, zero and two no-op
 * callbacks.
 */
package com.ralrazo.ui.components

import androidx.compose.runtime.Composable

object `ComposableSingletons$UndoToastKt` {
    internal val undoToastPreview: @Composable () -> Unit = @Composable {
        UndoToast("Every Friday stops from 16 Oct.", 0, {}, {})
    }
}
