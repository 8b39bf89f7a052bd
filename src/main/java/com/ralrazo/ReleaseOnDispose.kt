package com.ralrazo

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposable effect result that runs [release] when the effect is disposed.
 */
public class ReleaseOnDispose(private val release: () -> Unit) : DisposableEffectResult {
    /**
     * Every dispose call runs release again; nothing guards against repeats.
     */
    override fun dispose() {
        release()
    }
}
