/*
 * Three composable lambdas draw the pairing-complete content with hard-coded partner names. They
 * share no state, and finishing does nothing because onDone is empty.
 */
package com.ralrazo.ui.screens.sharing

/**
 * Composable lambdas that render [PairingCompleteScreenContent] with fixed sample values
 * and a no-op continue callback.
 */
import androidx.compose.runtime.Composable

internal object PairingCompleteScreenLambdas {
    val pairingCompleteLambda: @Composable () -> Unit = {
        PairingCompleteScreenContent(
            partnerName = "Sarah",
            ownDevice = false,
            onDone = {},
        )
    }
    /**
     * Same arguments as pairingCompleteLambda, so it renders identically.
     */
    val pairingCompleteSarahLambda: @Composable () -> Unit = {
        PairingCompleteScreenContent(
            partnerName = "Sarah",
            ownDevice = false,
            onDone = {},
        )
    }
    /**
     * The only variant with ownDevice true, paired with a browser name.
     */
    val pairingCompleteWebBrowserLambda: @Composable () -> Unit = {
        PairingCompleteScreenContent(
            partnerName = "Web browser",
            ownDevice = true,
            onDone = {},
        )
    }
}
