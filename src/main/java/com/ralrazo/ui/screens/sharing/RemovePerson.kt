package com.ralrazo.ui.screens.sharing

import com.ralrazo.sharing.SharingLog
import com.ralrazo.sharing.syncAfterPairing

// A failed removal counts as "not removed"; a successful one is followed by a sync.
internal suspend fun PairingFlowState.removeMember(person: SharedWithPerson) {
    // A thrown exception is logged, then treated the same as a false result.
    val removed = runCatching { store.removeMember(person.id) }
        .onFailure { SharingLog.e("Removing ${person.id.take(16)} failed", it) }
        .getOrDefault(false)
    if (removed) {
        SharingLog.d("Removed ${person.id.take(16)}; context key rotated")
        // The removal stands even if this sync fails; that failure is only logged.
        runCatching { syncAfterPairing() }
            .onFailure { SharingLog.e("Sync after removal failed", it) }
    } else {
        SharingLog.w("Remove did nothing: ${person.id.take(16)} is not an active member")
    }
}
