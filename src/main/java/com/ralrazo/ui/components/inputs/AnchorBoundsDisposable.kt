/*
 * Sets a picker anchor's bounds back to null when the disposable effect that returned this object
 * is disposed.
 */
package com.ralrazo.ui.components.inputs

import androidx.compose.runtime.DisposableEffectResult
import com.ralrazo.ui.adaptive.PickerAnchor

/**
 * Clears the anchor's bounds when disposed.
 */
private class AnchorBoundsDisposable(private val anchor: PickerAnchor) : DisposableEffectResult {
    override fun dispose() {
        anchor.bounds = null
    }
}
