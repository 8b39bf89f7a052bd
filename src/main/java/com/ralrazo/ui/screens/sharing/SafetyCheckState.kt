package com.ralrazo.ui.screens.sharing

/**
 * Which of the safety check's states is showing.
 */
sealed interface SafetyCheckState {
    /** The codes are being compared. */
    data object Comparing : SafetyCheckState

    /** The codes did not match and the user is being asked to confirm. */
    data object ConfirmingMismatch : SafetyCheckState
}
