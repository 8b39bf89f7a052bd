package com.ralrazo.ui.screens.weblink

/**
 * The screen's entire world, as states rather than booleans.
 */
sealed interface LinkUiState {

    /** The pairing code is shown and the link is what scans it. */
    data class Waiting(val linkUrl: String) : LinkUiState

    /** A phone is connecting; nothing is decided yet. */
    data object Connecting : LinkUiState

    /** Both sides derived the same safety number, shown as digits. */
    data class ConfirmSafetyNumber(val digits: String) : LinkUiState

    /** Paired. */
    data object Linked : LinkUiState

    /** Pairing stopped, with the reason named. */
    data class Failed(val reason: LinkFailure) : LinkUiState

    /** Locked, with the URL that unlocks it. */
    data class Locked(val unlockUrl: String) : LinkUiState

    /** The passkey is being asked for. */
    data object Unlocking : LinkUiState

    /** Unlocked. */
    data object Unlocked : LinkUiState

    /** Unlocking stopped, with the reason named. */
    data class UnlockFailed(val reason: UnlockFailure) : LinkUiState

    /** True for every state of the unlock phase. */
    val isUnlocking: Boolean
        get() = this is Locked || this is Unlocking || this is Unlocked || this is UnlockFailed
}
