package com.ralrazo.ui.screens.sharing

import com.ralrazo.sharing.SharingLog
import com.ralrazo.sharing.setOwnSharingName

internal suspend fun confirmOwnName(name: String) {
    // Errors are only logged; the caller cannot tell whether the group got the name.
    runCatching { setOwnSharingName(name) }
        .onFailure { SharingLog.e("Could not tell the group your name", it) }
}
