/*
 * Runs syncAfterPairing after the inviter is named; failures are logged and never thrown to the
 * caller.
 */
package com.ralrazo.ui.screens.sharing

import com.ralrazo.sharing.SharingLog
import com.ralrazo.sharing.syncAfterPairing

internal suspend fun syncAfterInviterName() {
    runCatching { syncAfterPairing() }
        .onFailure { SharingLog.e("Sync after naming the inviter failed", it) }
}
