/*
 * Holds one composable lambda that draws UpgradeToShareScreen with two no-op callbacks.
 */
package com.ralrazo.ui.screens.entitlements

import androidx.compose.runtime.Composable

public object `ComposableSingletons$UpgradeToShareScreenKt` {
  internal val `lambda$517226461`: @Composable () -> Unit = {
    UpgradeToShareScreen({}, {})
  }
}
