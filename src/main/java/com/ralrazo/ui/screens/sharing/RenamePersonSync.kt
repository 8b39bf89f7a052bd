/*
 * Runs syncAfterPairing after a rename, logging and swallowing any Throwable so the caller
 * continues regardless.
 */
package com.ralrazo.ui.screens.sharing

import com.ralrazo.sharing.SharingLog
import com.ralrazo.sharing.syncAfterPairing

internal suspend fun renamePersonSync() {
    try { syncAfterPairing() } catch (t: Throwable) { SharingLog.e("Sync after renaming failed", t) }
}
