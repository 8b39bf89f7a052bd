package com.ralrazo.ui.screens.sharing

import com.ralrazo.sharing.SharingLog
import com.ralrazo.sharing.setOwnSharingName
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun confirmOwnName(name: String) {
    // Errors other than cancellation are only logged; the caller cannot tell whether the group got the name.
    runCatching { setOwnSharingName(name) }
        .onFailure {
            if (it is CancellationException) throw it
            SharingLog.e("Could not tell the group your name", it)
        }
}
