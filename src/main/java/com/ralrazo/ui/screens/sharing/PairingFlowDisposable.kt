/*
 * Cancels the wrapped pairing flow when the owning DisposableEffect is disposed.
 */
package com.ralrazo.ui.screens.sharing

import androidx.compose.runtime.DisposableEffectResult

private class PairingFlowDisposable(
    private val flow: PairingFlowState
) : DisposableEffectResult {
    override fun dispose() {
        flow.cancel()
    }
}
