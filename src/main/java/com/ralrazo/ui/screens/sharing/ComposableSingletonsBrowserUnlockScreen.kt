/*
 * Holds composable lambdas that render the browser unlock content in working, done and
 * mismatch-failure states, each with a no-op callback.
 */
package com.ralrazo.ui.screens.sharing

import androidx.compose.runtime.Composable

object `ComposableSingletons$BrowserUnlockScreenKt` {
    internal val workingPreview: @Composable () -> Unit = {
        BrowserUnlockScreenContent(BrowserUnlockState.Working) {}
    }

    internal val donePreview: @Composable () -> Unit = {
        BrowserUnlockScreenContent(BrowserUnlockState.Done) {}
    }

    /**
     * The failure reason is passed inside Failed as Mismatch.
     */
    internal val mismatchPreview: @Composable () -> Unit = {
        BrowserUnlockScreenContent(BrowserUnlockState.Failed(BrowserUnlockFailure.Mismatch)) {}
    }
}
