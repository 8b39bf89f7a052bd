package com.ralrazo.ui.screens.sharing

import androidx.compose.runtime.Composable

/**
 * Built once and reused; each lambda renders one fixed state with a no-op callback.
 */
object `ComposableSingletons$BrowserUnlockScreenKt` {
    internal val `lambda$-21681587`: @Composable () -> Unit = {
        BrowserUnlockScreenContent(BrowserUnlockState.Working) {}
    }

    internal val `lambda$-671348288`: @Composable () -> Unit = {
        BrowserUnlockScreenContent(BrowserUnlockState.Done) {}
    }

    internal val `lambda$-715265396`: @Composable () -> Unit = {
        BrowserUnlockScreenContent(BrowserUnlockState.Failed(BrowserUnlockFailure.Mismatch)) {}
    }
}
