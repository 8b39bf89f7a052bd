package com.ralrazo.ui.screens.sharing

import com.ralrazo.sharing.syncAfterPairing

// Failures of this sync are ignored.
internal suspend fun pairAgain() {
    // Nothing is logged either, so a failed sync leaves no trace.
    runCatching { syncAfterPairing() }
}
