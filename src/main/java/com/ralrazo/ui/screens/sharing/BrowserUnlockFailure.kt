package com.ralrazo.ui.screens.sharing

/** Why unlocking from the browser failed. */
enum class BrowserUnlockFailure {
    NotLinked,

    NothingWaiting,

    Mismatch,
}
