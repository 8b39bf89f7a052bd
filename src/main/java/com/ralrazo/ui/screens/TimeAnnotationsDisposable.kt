/*
 * Cleanup for a Compose disposable effect: on disposal it removes the owner's times and length
 * entries from the shared annotation parts.
 */
package com.ralrazo.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.ralrazo.help.AnnotationParts
import com.ralrazo.help.PartKey

class TimeAnnotationsDisposable(
    private val parts: AnnotationParts,
    private val owner: Any,
) : DisposableEffectResult {
    override fun dispose() {
        parts.remove(PartKey(owner, "times"))
        parts.remove(PartKey(owner, "length"))
    }
}
