/*
 * Runs the first syncAfterPairing after pairing, passing the pending pairing's isBrowser flag, and
 * logs any failure instead of throwing it.
 */
package com.ralrazo.ui.screens.sharing

import com.ralrazo.sharing.SharingLog
import com.ralrazo.sharing.syncAfterPairing

internal suspend fun syncFirstAfterPairing(paired: PairingFlowState.PendingPairing) {
    runCatching { syncAfterPairing(paired.isBrowser) }
        .onFailure { SharingLog.e("First sync after pairing failed", it) }
}
