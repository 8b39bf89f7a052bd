/*
 * Holds two fixed composable lambdas that render RestoreConfirmDialog for the same backup
 * timestamp with callbacks that do nothing, one passing RestoreLoss.NONE and one passing a built
 * loss.
 */
package com.ralrazo.ui.components

import androidx.compose.runtime.Composable
import com.ralrazo.backup.RestoreLoss

internal object `ComposableSingletons$RestoreConfirmDialogKt` {
    internal val noLossPreview: @Composable () -> Unit = {
        RestoreConfirmDialog(
            backupMadeAtEpochMillis = 1791100000000L,
            loss = RestoreLoss.NONE,
            onRestore = {},
            onDismiss = {},
        )
    }
    /**
     * Builds RestoreLoss from the two counts 14 and 6 instead of using NONE, so the dialog gets a
     * loss to show.
     */
    internal val withLossPreview: @Composable () -> Unit = {
        RestoreConfirmDialog(
            backupMadeAtEpochMillis = 1791100000000L,
            loss = RestoreLoss(14, 6),
            onRestore = {},
            onDismiss = {},
        )
    }
}
