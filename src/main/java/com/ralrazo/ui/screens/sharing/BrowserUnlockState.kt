/*
 * Progress of a browser unlock: working, done, or failed with a reason.
 */
package com.ralrazo.ui.screens.sharing

sealed interface BrowserUnlockState {
    data object Working : BrowserUnlockState
    data object Done : BrowserUnlockState
    data class Failed(val reason: BrowserUnlockFailure) : BrowserUnlockState
}
