package com.ralrazo.ui.screens.backupfile

import androidx.compose.runtime.Composable

/**
 * Composable lambdas for the import flow, each created once and shared.
 */
internal object ComposableSingletons {

    /**
     * Held in vals so every caller gets one shared instance; none captures any value, so one copy
     * serves all uses.
     */
    private val lambda785522433: @Composable () -> Unit = {
        GateTitle(title = "Restore From A File")
    }

    private val lambda2085547481: @Composable () -> Unit = {
        GateTitle(title = "Restoring Your ", accent = "Calendar")
    }

    private val lambda1928935904: @Composable () -> Unit = {
        GateTitle(title = "Calendar ", accent = "Restored")
    }

    private val lambda1804545647: @Composable () -> Unit = {
        ImportProgress()
    }

    /**
     * Returns the stored lambda, never a fresh one.
     */
    internal fun getLambda1804545647(): @Composable () -> Unit = lambda1804545647

    internal fun getLambda785522433(): @Composable () -> Unit = lambda785522433

    internal fun getLambda2085547481(): @Composable () -> Unit = lambda2085547481

    internal fun getLambda1928935904(): @Composable () -> Unit = lambda1928935904

}
