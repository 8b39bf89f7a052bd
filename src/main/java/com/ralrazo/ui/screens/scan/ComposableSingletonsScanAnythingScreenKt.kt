/*
 * Keeps the "Scan A Code" title as one composable lambda, created once in an object and reused.
 */
package com.ralrazo.ui.screens.scan

import androidx.compose.runtime.Composable
import com.ralrazo.ui.screens.sharing.SharingTitle

internal object `ComposableSingletons$ScanAnythingScreenKt` {
  internal val scanTitle: @Composable () -> Unit = {
    SharingTitle("Scan A Code")
  }
}
