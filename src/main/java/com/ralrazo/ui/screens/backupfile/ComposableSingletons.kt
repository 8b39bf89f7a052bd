/*
 * Keeps four composable lambdas for the backup-file import screens, three headings and a progress
 * view, each built once as an object field and returned by getters, so every call hands back the
 * same instance.
 */
package com.ralrazo.ui.screens.backupfile

import androidx.compose.runtime.Composable

/**
 * Composable lambdas for the import flow, each created once and shared.
 */
internal object ComposableSingletons {

    private val restoreFromFileTitle: @Composable () -> Unit = {
        GateTitle(title = "Restore From A File")
    }

    /**
     * Heading is split into plain title and accent parts for GateTitle.
     */
    private val restoringTitle: @Composable () -> Unit = {
        GateTitle(title = "Restoring Your ", accent = "Calendar")
    }

    private val restoredTitle: @Composable () -> Unit = {
        GateTitle(title = "Calendar ", accent = "Restored")
    }

    private val importProgress: @Composable () -> Unit = {
        ImportProgress()
    }

    internal fun getImportProgress(): @Composable () -> Unit = importProgress

    internal fun getRestoreFromFileTitle(): @Composable () -> Unit = restoreFromFileTitle

    internal fun getRestoringTitle(): @Composable () -> Unit = restoringTitle

    internal fun getRestoredTitle(): @Composable () -> Unit = restoredTitle

}
