/*
 * Keeps three fixed composable lambdas that draw RedeemCodeScreen in set states, each passing four
 * no-op callbacks.
 */
package com.ralrazo.ui.screens.entitlements

import androidx.compose.runtime.Composable
import com.ralrazo.entitlements.Tier
import com.ralrazo.tokens.Grant

public object `ComposableSingletons$RedeemCodeScreenKt` {
  internal val `lambda$1177494571`: @Composable () -> Unit = {
    RedeemCodeScreen(null, "", false, {}, {}, {}, {})
  }

  /**
   * Null grant again, but with a non-empty code string and the flag true.
   */
  internal val `lambda$17311444`: @Composable () -> Unit = {
    RedeemCodeScreen(null, "eyJpZCI6ImdfN2MxZSJ9.bm90", true, {}, {}, {}, {})
  }

  /**
   * Only case that passes a Grant, with an empty code string.
   */
  internal val `lambda$547191179`: @Composable () -> Unit = {
    RedeemCodeScreen(Grant("g_7c1e", Tier.Family, 5, "2027-12-31"), "", false, {}, {}, {}, {})
  }
}
