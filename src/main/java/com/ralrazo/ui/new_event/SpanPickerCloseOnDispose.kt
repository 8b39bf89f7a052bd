/*
 * Closes the picker when the disposable effect that returned this result is disposed.
 */
package com.ralrazo.ui.new_event

import androidx.compose.runtime.DisposableEffectResult

private class SpanPickerCloseOnDispose(private val picker: SpanPickerState) : DisposableEffectResult {
    override fun dispose() = picker.close()
}
