package com.ralrazo

import com.ralrazo.sharing.syncAfterPairing

/** Best-effort sync after pairing; failures are swallowed. */
suspend fun syncAfterPairingSafely() {
  // Any exception from syncAfterPairing is discarded, so callers never see it.
  runCatching { syncAfterPairing() }
}
