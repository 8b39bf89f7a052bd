/*
 * Names the screens the pairing flow can show. PairingFlowState holds one as its step, and cancel
 * returns to Unavailable, Sharing or Choosing as the relay probe and store decide.
 */
package com.ralrazo.ui.screens.sharing

// The screens the pairing flow moves through.
sealed interface PairingStep {
    data object Choosing : PairingStep
    data object ShowingCode : PairingStep
    data object ScanningCode : PairingStep
    data object LinkingBrowser : PairingStep
    data object CheckingSafety : PairingStep
    data object UnlockingBrowser : PairingStep
    data object NamingPartner : PairingStep
    data object NamingYourself : PairingStep
    data object Complete : PairingStep
    data object Sharing : PairingStep
    data object ConfirmingStop : PairingStep
    /**
     * Chosen when no relay is reachable, even if something is paired.
     */
    data object Unavailable : PairingStep
}
