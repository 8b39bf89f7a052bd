/*
 * Holds ready-made composable lambdas that render SyncServerContent in three fixed states: the
 * default relay untested, a reachable self-hosted relay, and same-network-only. Each passes no-op
 * callbacks. An empty column-content lambda sits alongside them.
 */
package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.ralrazo.sharing.relay.RelayProbe
import com.ralrazo.sharing.relay.SyncServerChoice

internal object ComposableSingletonsSyncServerScreenKt {
  /**
   * Column-scoped content that emits nothing, usable wherever a ColumnScope slot must be filled
   * but should stay empty.
   */
  @JvmField
  internal val emptyColumnContent: @Composable ColumnScope.() -> Unit = { }

  /**
   * Sync server content with Calendite selected and the relay untested.
   */
  @JvmField
  internal val defaultRelayPreview: @Composable () -> Unit = {
    SyncServerContent(SyncServerChoice.Calendite, "", RelayProbe.Untested, true, { it -> Unit },
        null, { it -> Unit }, { it -> Unit }, { -> Unit }, { -> Unit })
  }

  /**
   * Sync server content with a reachable self-hosted relay.
   */
  @JvmField
  internal val selfHostedPreview: @Composable () -> Unit = {
    SyncServerContent(SyncServerChoice.SelfHosted("https://relay.sample.example"), "https://relay.sample.example", RelayProbe.Reachable("calendite-relay", 8L), false, { it -> Unit },
        "3f9a41c0b7e2c4d5" + "a".repeat(48), { it -> Unit }, { it -> Unit }, { -> Unit }, { -> Unit })
  }

  /**
   * Sync server content with same-network-only selected.
   */
  @JvmField
  internal val sameNetworkOnlyPreview: @Composable () -> Unit = {
    SyncServerContent(SyncServerChoice.SameNetworkOnly, "", RelayProbe.Untested, true, { it -> Unit },
        null, { it -> Unit }, { it -> Unit }, { -> Unit }, { -> Unit })
  }
}
