/*
 * As a DisposableEffectResult, it resets both the anchor's local and screen bounds to null when
 * leaving composition.
 */
package com.ralrazo.ui.components.date_picker

import androidx.compose.runtime.DisposableEffectResult
import com.ralrazo.ui.adaptive.PickerAnchor

/** Clears the picker anchor's bounds when disposed. */
internal class PickerAnchorDisposer(private val anchor: PickerAnchor) : DisposableEffectResult {
  override fun dispose() {
    anchor.bounds = null
    anchor.screenBounds = null
  }
}
